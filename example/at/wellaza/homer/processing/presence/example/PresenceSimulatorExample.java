// The host's part, as the home automation platform does it on Karaf, and no more: an embedded Felix framework with
// ConfigurationAdmin and EventAdmin, the Karaf scheduler, the device stand-in filled with a switch (1), a blind (2) and a
// contact sensor (3), and PresenceSimulatorImpl wired to them and registered. The tests share this wiring.
package at.wellaza.homer.processing.presence.example;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationService;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.wellaza.homer.processing.presence.impl.PresenceSimulatorImpl;
import at.wellaza.homer.processing.presence.model.ActuatorItem;
import at.wellaza.homer.processing.presence.model.SensorItem;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.felix.framework.Felix;
import org.apache.karaf.scheduler.core.QuartzScheduler;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Hosts the simulator the way the platform would: the constructor builds the OSGi framework, the
 * services and the devices; configure, start and awaitConfigured must follow in that order. It is
 * AutoCloseable, so main's try-with-resources and the tests' tearDown shut everything down through
 * close.
 */
public class PresenceSimulatorExample implements AutoCloseable {

    /**
     * The same pid names the configuration in configure and the SERVICE_PID in start. The two must
     * match, or ConfigurationAdmin never hands the configuration to the simulator.
     */
    public static final String PID = "at.wellaza.homer.processing.presence";

    /**
     * Holds devices 1 (switch), 2 (blind) and 3 (contact sensor) after construction; tests add
     * further devices to it.
     */
    public final DataAccess dataAccess = new DataAccess();
    public final ConfigurationService configurationService = new ConfigurationService();
    public final PresenceSimulatorImpl simulator = new PresenceSimulatorImpl();
    public final Framework framework;
    public final ConfigurationAdmin configurationAdmin;
    public final EventAdmin eventAdmin;
    public final QuartzScheduler scheduler;
    /**
     * Every service registered through register is collected here, including handlers registered
     * by tests, so that close can unregister them.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<ServiceRegistration<?>>();

    public PresenceSimulatorExample(File storage) throws Exception {
        // Listing the cm and event packages as extra system packages lets the host and the
        // installed bundles share one copy of ConfigurationAdmin and EventAdmin. Without that,
        // lookups by ConfigurationAdmin.class and EventAdmin.class would not match the bundles'
        // services. FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT empties the storage folder when the
        // framework is first initialized.
        framework = new Felix(Map.of(
                Constants.FRAMEWORK_STORAGE, storage.getPath(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.1,org.osgi.service.event;version=1.4.1"));
        framework.start();
        BundleContext context = framework.getBundleContext();
        // The framework must be started before bundles can be installed. Both bundles are started
        // before service() waits for what they register.
        context.installBundle(jarOf("org/apache/felix/cm/impl/Activator.class")).start();
        context.installBundle(jarOf("org/apache/felix/eventadmin/impl/Activator.class")).start();
        // Waits up to ten seconds for each service; ServiceTracker.waitForService returns null if
        // none appears in time.
        configurationAdmin = service(ConfigurationAdmin.class);
        eventAdmin = service(EventAdmin.class);

        Properties properties = new Properties();
        // Quartz runs the scheduled jobs on a pool of two threads, separate from the caller's
        // thread.
        properties.setProperty("org.quartz.threadPool.threadCount", "2");
        scheduler = new QuartzScheduler(properties);

        dataAccess.addDevice(DeviceCategoryType.MDC_AI_TYPE_ACTUATOR, new DBDevice(1, DeviceType.SWITCH));
        dataAccess.addDevice(DeviceCategoryType.MDC_AI_TYPE_ACTUATOR, new DBDevice(2, DeviceType.BLIND));
        dataAccess.addDevice(DeviceCategoryType.MDC_AI_TYPE_SENSOR, new DBDevice(3, DeviceType.CONTACT_SENSOR));
    }

    /**
     * Hands the configuration to ConfigurationAdmin under the pid, as Karaf does with etc/PID.cfg.
     */
    public void configure(Properties properties) throws Exception {
        // ConfigurationAdmin takes a Dictionary, so each property becomes one String entry;
        // stringPropertyNames also includes any defaults of the Properties.
        Hashtable<String, String> dictionary = new Hashtable<String, String>();
        for (String key : properties.stringPropertyNames()) {
            dictionary.put(key, properties.getProperty(key));
        }
        // The location "?" lets the configuration bind to any bundle, including the system bundle
        // that registers the simulator. The update is delivered to updated() asynchronously, and
        // only after the ManagedService is registered.
        configurationAdmin.getConfiguration(PID, "?").update(dictionary);
    }

    /**
     * Wires the simulator, starts it and registers it as ManagedService and EventHandler.
     */
    public void start() {
        // All five services are set before init, and registration comes after init. This way the
        // ConfigurationAdmin callback and events reach the simulator only once init has run.
        simulator.setConfigurationAdmin(configurationAdmin);
        simulator.setConfigurationService(configurationService);
        simulator.setDataAccess(dataAccess);
        simulator.setEventAdmin(eventAdmin);
        simulator.setScheduler(scheduler);
        simulator.init();
        register(ManagedService.class, simulator, Constants.SERVICE_PID, PID);
        // Device messages and device configuration changes reach the simulator's handleEvent; the
        // tests use sensor messages and the configuration change topic.
        register(EventHandler.class, simulator, EventConstants.EVENT_TOPIC, new String[] {
            EventTopic.HOMECONTROL_DEVICE_MESSAGE.getTopic(),
            EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE.getTopic() });
    }

    /**
     * Registers under the system bundle's context with one service property and keeps the
     * registration for close.
     */
    public <T> void register(Class<T> type, T service, String key, Object value) {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put(key, value);
        registrations.add(framework.getBundleContext().registerService(type, service, properties));
    }

    /**
     * Waits until ConfigurationAdmin has handed a configuration with a recalculation.time to updated().
     */
    public void awaitConfigured() throws Exception {
        // The job named recalculation-trigger is taken as the sign that updated() has run.
        // Entering and leaving the simulator's monitor afterwards also makes what updated() wrote
        // under that lock visible to this thread.
        await(() -> scheduler.getJobs().containsKey("recalculation-trigger"));
        // updated() holds the simulator's lock until the items are built
        synchronized (simulator) {
        }
    }

    /**
     * Polls the condition for at most ten seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so a condition that is already true
        // returns at once; an exception thrown by the condition propagates to the caller.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        // destroy comes first and unschedules the simulator's jobs. Then registrations are
        // removed, then the scheduler is deactivated, and last the framework is stopped with a
        // ten-second wait.
        simulator.destroy();
        for (ServiceRegistration<?> registration : registrations) {
            registration.unregister();
        }
        scheduler.deactivate();
        framework.stop();
        framework.waitForStop(10000);
    }

    private <T> T service(Class<T> type) throws InterruptedException {
        ServiceTracker<T, T> tracker = new ServiceTracker<T, T>(framework.getBundleContext(), type, null);
        tracker.open();
        return tracker.waitForService(10000);
    }

    private static String jarOf(String resource) {
        String url = PresenceSimulatorExample.class.getClassLoader().getResource(resource).toString();
        // A class inside a jar has a URL like "jar:file:/repo/cm.jar!/org/x.class", which yields
        // "file:/repo/cm.jar", the location installBundle takes. The class must come from a jar on
        // the class path.
        return url.substring("jar:".length(), url.indexOf("!/"));
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // The path is relative to the working directory.
        try (Reader reader = new FileReader("etc/" + PID + ".cfg")) {
            properties.load(reader);
        }
        try (PresenceSimulatorExample host = new PresenceSimulatorExample(new File("target/felix-cache"))) {
            host.configure(properties);
            host.start();
            host.awaitConfigured();
            System.out.println("Enabled: " + host.simulator.isEnabled());
            System.out.println("Variables: " + host.simulator.getVariables());
            for (ActuatorItem item : host.simulator.getActuatorItems()) {
                System.out.println(item);
            }
            for (SensorItem item : host.simulator.getSensorItems()) {
                System.out.println(item);
            }
            // A TreeSet prints the job names sorted.
            System.out.println("Scheduled jobs: " + new TreeSet<String>(host.scheduler.getJobs().keySet()));
            System.out.println("Running; press Enter to stop.");
            System.in.read();
        }
    }
}
