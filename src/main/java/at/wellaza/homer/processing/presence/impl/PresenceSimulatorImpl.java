/*
 * Builds and runs a daily presence-simulation plan from the OSGi configuration. Entries under
 * "actuator." become ActuatorItems with start and optional end times, and each item gets daily
 * Karaf scheduler jobs that post device request events. Entries under "sensor." become
 * SensorItems: a matching device message enables or disables the simulation. Control comes
 * together in updated(Map), which cancels every recorded job and the recalculation job, schedules
 * the next recalculation and calls process. The device caches filled by updateDevices supply the
 * devices for those IDs, and the enabled flag is mirrored into a configuration meta value.
 */
package at.wellaza.homer.processing.presence.impl;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationService;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValue;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValueChangeListener;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.wellaza.homer.processing.presence.Constants;
import at.wellaza.homer.processing.presence.PresenceSimulator;
import at.wellaza.homer.processing.presence.model.ActuatorItem;
import at.wellaza.homer.processing.presence.model.SensorItem;
import at.wellaza.homer.processing.presence.util.RandomUtil;
import at.wellaza.homer.processing.presence.util.Util;
import at.wellaza.homer.processing.presence.util.WeatherUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.karaf.scheduler.ScheduleOptions;
import org.apache.karaf.scheduler.Scheduler;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class PresenceSimulatorImpl implements PresenceSimulator, ManagedService, EventHandler, ConfigurationValueChangeListener {

    private final static Logger log = Logger.getLogger(PresenceSimulatorImpl.class);

    // Job name for scheduler
    private final static String SCHEDULER_NAME_RECALCULATE = "recalculation-trigger";
    
    // Helpers
    private final RandomUtil rand = new RandomUtil();

    /**
     * Kept so that destroy can withdraw the ManagedService registration made in registerService.
     */
    private ServiceRegistration<?> serviceRegistration;
    
    // Store devices here so you don't have to query db multiple times
    private final Map<Integer, DBDevice> actuators = new HashMap<Integer, DBDevice>();
    /**
     * The set is rebuilt by each enabled process run. Iteration is wrapped in
     * synchronized(actuatorItems) because iterating a synchronized wrapper needs the caller to
     * hold its lock.
     */
    private final Set<ActuatorItem> actuatorItems = Collections.synchronizedSet(new HashSet<ActuatorItem>());
    /**
     * Cache of sensor devices keyed by device id, refilled by updateDevices. process looks up
     * sensor IDs here instead of querying the database.
     */
    private final Map<Integer, DBDevice> sensors = new HashMap<Integer, DBDevice>();
    /**
     * handleEvent reads this set only through the snapshot from getSensorItems, so process can
     * clear and refill it meanwhile.
     */
    private final Set<SensorItem> sensorItems = Collections.synchronizedSet(new HashSet<SensorItem>());

    // Keep jobs here for deletion
    private final Map<String, ActuatorItem> scheduledJobs = new HashMap<String, ActuatorItem>();

    // Weather variables
    private final Map<String, String> variables = new HashMap<String, String>();

    // Hold references to OSGi services
    private ConfigurationAdmin configurationAdmin;
    /**
     * The services are injected through the setters below and must all be set before init, which
     * uses configurationService, configurationAdmin and dataAccess directly.
     */
    private ConfigurationService configurationService;
    private DataAccess dataAccess;
    private EventAdmin eventAdmin;
    private Scheduler scheduler;

    // States
    private boolean isEnabled = false;

    /**
     * Sets service to enabled or disabled and stores the state as
     * configuration meta value.
     */
    private void setEnabled(boolean isEnabled) {
        // The field is set before the meta value is written. If this write is reported back to
        // handleValueChange, its comparison with isEnabled finds no change and does nothing.
        this.isEnabled = isEnabled;
        configurationService.setMetaValue(new ConfigurationValue(
                "at.wellaza.homer.processing.presence.enabled",
                this.isEnabled, false));
    }

    /**
     * Returns null when reading the configuration throws IOException. It also returns null when
     * Configuration Admin has no properties for the pid yet. Callers treat null as nothing to
     * process.
     */
    private Dictionary<String, ?> getConfiguration() {
        try {
            return configurationAdmin.getConfiguration("at.wellaza.homer.processing.presence", "?").getProperties();
        } catch (IOException ex) {
            log.error("Error loading configuration", ex);
        }
        return null;
    }
    
    /**
     * Order matters here: devices are cached before any processing, and the state is set before
     * registerService makes the component visible to Configuration Admin.
     */
    public void init() {
        log.info("Initialize " + this.getClass().getSimpleName() + "...");

        // Update devices from db
        updateDevices();

        // Register for changes
        configurationService.addListener(this);

        // Get initial state from config file
        boolean enabled = false;
        // A null configuration leaves enabled false. Example: " TRUE " or "1" enable the
        // simulation, while "yes" or a missing key leave it disabled.
        Map<String, String> props = Util.toMap(getConfiguration());
        if (props != null && props.containsKey("initial.enabled")) {
            String initialEnabled = Util.getProperty(props, "initial.enabled");
            if (initialEnabled.trim().equalsIgnoreCase("1") || initialEnabled.trim().equalsIgnoreCase("true")) {
                enabled = true;
            }
        }
        if (enabled) {
            log.info("Initially enabled");
        } else {
            log.info("Initially disabled");
        }
        // Set state from config file
        setEnabled(enabled);

        // Registering as ManagedService makes Configuration Admin call updated with the current
        // properties. That call drives the first scheduling, with isEnabled already set.
        registerService();
    }

    /**
     * Runs in reverse order to init. unregister cancels all jobs, so no device request is posted
     * after destroy.
     */
    public void destroy() {
        log.info("Destroy " + this.getClass().getSimpleName() + "...");
        
        // Unregister as change listener
        configurationService.removeListener(this);
        
        // Unregister from scheduler
        unregister();
        
        // Unregister services
        unregisterService();
    }

    public final void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    public final void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public final void setDataAccess(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    public void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    public final void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Enable service.
     */
    @Override
    public void enable() {
        // doEnable returns at once when the simulation is already enabled, so repeated calls do
        // nothing.
        doEnable();
    }

    /**
     * Disable service.
     */
    @Override
    public void disable() {
        doDisable();
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public List<ActuatorItem> getActuatorItems() {
        // Returns a copy taken under the set's lock, so callers can iterate while process clears
        // and refills the set.
        synchronized (actuatorItems) {
            return new ArrayList<ActuatorItem>(actuatorItems);
        }
    }

    @Override
    public List<SensorItem> getSensorItems() {
        synchronized (sensorItems) {
            return new ArrayList<SensorItem>(sensorItems);
        }
    }

    @Override
    public Map<String, String> getVariables() {
        // variables is a plain HashMap. Every access in this class happens while holding its
        // monitor, and callers get a copy.
        synchronized (variables) {
            return new HashMap<String, String>(variables);
        }
    }

    @Override
    public void recalculate() {
        // Re-reads the configuration rather than reusing earlier properties, so edits are picked
        // up. While disabled, this cancels all jobs and rebuilds only the sensor items.
        try {
            updated(getConfiguration());
        } catch (ConfigurationException ex) {
            log.error("Error while initializing recalculation", ex);
        }
    }

    @Override
    public void reset() {
        log.debug("Reset state of managed devices to planned state");
        log.debug("Preparing items");
        // Groups the planned items by device, so that each device receives at most one corrective
        // event.
        Map<DBDevice, Set<ActuatorItem>> itemsPerDevice = new HashMap<DBDevice, Set<ActuatorItem>>();
        synchronized (actuatorItems) {
            for(ActuatorItem item : actuatorItems) {
                if(item.getDevice() == null) {
                    continue;
                }
                if(itemsPerDevice.containsKey(item.getDevice())) {
                    itemsPerDevice.get(item.getDevice()).add(item);
                } else {
                    Set<ActuatorItem> items = new HashSet<ActuatorItem>();
                    items.add(item);
                    itemsPerDevice.put(item.getDevice(), items);
                }
            }
        }
        
        log.debug("Checking devices");
        for(DBDevice device : itemsPerDevice.keySet()) {
            
            log.debug("Checking device '"+device.getId()+"' with " + itemsPerDevice.get(device).size() + " item(s)");
            
            List<DeviceMessageType> deviceMessageTypes = DeviceMessageType.getFlagsForDeviceType(device.getType());
            // A device with more than two message types has no single opposite type to fall back
            // to, so it is skipped.
            if(deviceMessageTypes.size() > 2) {
                log.debug("Skip device '"+device.getId()+"'");
                continue;
            }

            boolean switched = false;
            ActuatorItem lastItem = null;
            // HashSet order is unspecified, so lastItem is whichever qualifying item comes last in
            // iteration, not the one with the latest time.
            for(ActuatorItem item  : itemsPerDevice.get(device)) {
                
                // A switch-only item without an end time defines no window, so it cannot decide
                // the current state.
                if(item.getStartTime() == null || item.getEndTime() == null) {
                    log.error("Start or end time not set for device '"+device.getId()+"'");
                    continue;
                }
                
                lastItem = item;
                // Both ends are exclusive. Example: start 18:00 and end 22:00 at 19:30 posts the
                // item's type, but exactly 18:00 does not. A window crossing midnight, such as
                // 22:00 to 02:00, never matches this test.
                if(item.getEndTime() != null && LocalTime.now().isAfter(item.getStartTime()) && LocalTime.now().isBefore(item.getEndTime())) {
                    log.debug("Set device '" + device.getId() + "' to '" + item.getDeviceMessageType() + "'");
                    postEvent(item, item.getDeviceMessageType());
                    switched = true;
                    break;
                }
            }

            // No window contains the current time, so the device gets the opposite of the last
            // item's type. Example: with types A and B and an A window, B is sent.
            if(!switched && lastItem != null) {
                DeviceMessageType messageType = getOpposite(deviceMessageTypes, lastItem.getDeviceMessageType());
                log.debug("Set device '" + device.getId() + "' to '" + messageType + "'");
                postEvent(lastItem, messageType);
            }
        }
    }

    @Override
    public void handleEvent(Event event) {

        log.debug("Received " + event);

        try {
            // Process sensor data
            if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICE_MESSAGE)) {
                // A device message event is expected to carry a DBMessage under the MESSAGE
                // property.
                DBMessage message = (DBMessage) event.getProperty(EventProperties.MESSAGE.name());
                // The first sensor item whose device id and message type both match decides the
                // outcome. If on, the simulation is enabled; otherwise it is disabled; then the
                // loop stops. Sensor items survive doDisable, so a later "on" sensor can re-enable
                // it.
                for(SensorItem item : getSensorItems()) {
                    if (item.getDevice().getId().equals(message.getDeviceId()) && item.getDeviceMessageType().equals(message.getMessageType())) {
                        if (item.getOn() && !isEnabled) {
                            doEnable();
                        } else if (!item.getOn() && isEnabled) {
                            doDisable();
                        }
                        break;
                    }
                }
            // Reload device cache
            } else if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)) {
                log.debug("Reloading device cache");
                // Existing items keep the device objects they were built with. Only the next
                // process run uses the reloaded cache.
                updateDevices();
            }
        } catch (Throwable ex) {
            // Catching Throwable keeps any failure inside this handler, so it only logs and the
            // exception never reaches the event dispatcher.
            log.error("Error while processing incoming event", ex);
        }
    }
    
    /**
     * Handle configuration changes.
     */
    @Override
    public final void handleValueChange(String key,
            ConfigurationValue valueOld,
            ConfigurationValue valueNew) {
        
        // A removed value (valueNew null) is ignored, so the current state is kept.
        if (valueNew == null) {
            return;
        }
        
        // Each branch runs only on a real change of state, so the echo of setEnabled's own write
        // does nothing. Enabling recalculates everything, while disabling only cancels jobs.
        if (key.equals("at.wellaza.homer.processing.presence.enabled")) {
            try {
                boolean enabled = valueNew.getBooleanValue();
                if(!isEnabled && enabled) {
                    log.info("Enabled");
                    setEnabled(enabled);
                    updated(getConfiguration());
                } else if(isEnabled && !enabled) {
                    log.info("Disabled");
                    setEnabled(enabled);
                    unregister();
                }
            } catch (Throwable ex) {
                log.error("Error while handling configuration value change for key '" + key + "'", ex);
            }
        }
    }

    @Override
    public synchronized void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        if (properties != null) {
            updated(Util.toMap(properties));
        }
    }

    /**
     * This is the single path that rebuilds the plan: cancel all jobs, optionally schedule the
     * next recalculation, then call process.
     */
    public synchronized void updated(Map<String, String> properties) throws ConfigurationException {
        if (properties != null) {

            // Unregister all jobs
            unregister();

            // Register initialization of calculation at given time
            if (properties.containsKey("recalculation.time")) {

                String timeValue = properties.get("recalculation.time").trim();
                if (timeValue != null && !timeValue.isEmpty()) {

                    // An unparsable time yields null, and then no recalculation is scheduled;
                    // processing still happens below.
                    LocalTime time = Constants.parseTime(timeValue);

                    if (time != null) {

                        try {
                            // Example: a time of 03:00 at 14:00 today has passed, so the job runs
                            // tomorrow at 03:00. The job runs once and calls updated again, which
                            // schedules the next one, so recalculation repeats daily as a chain.
                            DateTime executionTime = DateTime.now().withTime(time);
                            if (executionTime.isBefore(DateTime.now())) {
                                executionTime = executionTime.plusDays(1);
                            }

                            ScheduleOptions scheduleOptions = scheduler.AT(executionTime.toDate());
                            scheduleOptions.name(SCHEDULER_NAME_RECALCULATE);
                            scheduleOptions.canRunConcurrently(false);

                            scheduler.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Reads the configuration at run time rather than
                                        // capturing properties, so changes made since scheduling
                                        // are applied.
                                        updated(getConfiguration());
                                    } catch (ConfigurationException ex) {
                                        log.error("Error executing recalculation", ex);
                                    }
                                }
                            }, scheduleOptions);
                        } catch (Exception ex) {
                            log.error("Error registering job", ex);
                        }
                    }
                }
            }

            // Process data
            process(properties);
        }
    }

    /**
     * A null result from dataAccess leaves that cache empty, so every later ID lookup for that
     * category fails and is logged.
     */
    private synchronized void updateDevices() {

        Map<Integer, DBDevice> sensors = dataAccess.getDevicesByDeviceCategoryTypeAsMap(DeviceCategoryType.MDC_AI_TYPE_SENSOR);
        log.debug(sensors != null ? sensors.size() + " sensors found" : "No sensors found!");
        this.sensors.clear();
        if (sensors != null) {
            this.sensors.putAll(sensors);
        }

        Map<Integer, DBDevice> actuators = dataAccess.getDevicesByDeviceCategoryTypeAsMap(DeviceCategoryType.MDC_AI_TYPE_ACTUATOR);
        log.debug(actuators != null ? actuators.size() + " actuators found" : "No actuators found!");
        this.actuators.clear();
        if (actuators != null) {
            this.actuators.putAll(actuators);
        }
    }

    /**
     * Process commands and create actuator items from it.
     * 
     * @param properties 
     */
    private void process(Map<String, String> properties) {

        // Actuator items are built only while enabled, while sensor items further down are always
        // built. This lets a sensor enable a disabled simulation.
        if (isEnabled) {

            synchronized (variables) {

                log.debug("Requesting variables");
                variables.clear();
                // The fetched result replaces the whole variable map rather than merging with the
                // old values.
                variables.putAll(WeatherUtil.fetchVariables(properties));

                log.debug("Replacing variables");
                // These replacements run before the actuator entries are read, so the time parsing
                // below sees any substitution made in properties.
                Util.replaceProperty(properties, "<sunrise>", variables.get("sunrise"));
                Util.replaceProperty(properties, "<sunset>", variables.get("sunset"));
            }

            synchronized (actuatorItems) {
                // Old items are dropped before rebuilding, so items from earlier configurations
                // never mix with the new ones.
                actuatorItems.clear();
            }
            synchronized (sensorItems) {
                sensorItems.clear();
            }
            
            Map<String, String> actuatorProperties = Util.matchingSubset(
                    properties, "actuator.", false);
            for (String key : actuatorProperties.keySet()) {

                String value = Util.prepareProperty(actuatorProperties.get(key));

                // The first part of the key is read as the device id, the second as a
                // DeviceMessageType name, and an optional third as randomization minutes.
                List<String> keyParts = Arrays.asList(key.split("\\."));
                if (keyParts == null || keyParts.size() < 2) {
                    log.error("Given key '" + key + "' not valid");
                    continue;
                }

                // Format: id.messagetype.delta
                int randomizeMinutes = 0;
                // A non-numeric third part is ignored and leaves 0, which means no randomization.
                if (keyParts.size() >= 3) {
                    try {
                        randomizeMinutes = Integer.parseInt(keyParts.get(2));
                    } catch (NumberFormatException ignored) {
                    }
                }
                
                try {

                    // Both a bad number and an unknown enum name throw IllegalArgumentException
                    // (NumberFormatException is a subclass). The catch below then skips just this
                    // key.
                    Integer actuatorId = Integer.parseInt(keyParts.get(0));
                    DeviceMessageType actuatorMessageType = DeviceMessageType.valueOf(keyParts.get(1));

                    if (actuatorId == null || actuatorMessageType == null) {
                        log.error("Unable to parse entry with key 'actuator." + key + "'");
                        continue;
                    }
                    log.debug("Actuator id: " + actuatorId);
                    log.debug("Actuator message type: " + actuatorMessageType);

                    if (!actuators.containsKey(actuatorId)) {
                        log.error("Unable to find actuator with id '"+actuatorId+"'");
                        continue;
                    }

                    DBDevice actuator = actuators.get(actuatorId);
                    // The message type must be one the device's type supports, otherwise the key
                    // is rejected.
                    List<DeviceMessageType> deviceMessageTypes = DeviceMessageType.getFlagsForDeviceType(actuator.getType());
                    if (!deviceMessageTypes.contains(actuatorMessageType)) {
                        log.error("Given DeviceMessageType '" + actuatorMessageType + "' not valid for actuator with id '" + actuatorId+"'");
                        continue;
                    }

                    // Parse time for every command
                    String[] times = value.split(",");
                    Set<ActuatorItem> keyItems = new HashSet<ActuatorItem>();
                    for (String time : times) {


                        LocalTime startTime = Util.getStartTime(time);
                        LocalTime endTime = Util.getEndTime(time);

                        if(startTime == null) {
                            log.error("Given time '" + time + "' not parsable");
                        } else if(endTime != null && startTime.isEqual(endTime)) {
                            log.error("End time shouldn't be the same as start time");
                        } else {

                            // Create items from time and command
                            ActuatorItem presenceItem = new ActuatorItem(actuator, actuatorMessageType, startTime, endTime);

                            // Add delta
                            if (randomizeMinutes > 0) {
                                // Randomization happens before the item is stored and registered,
                                // so the stored item and its jobs both use the shifted times.
                                randomizeItem(presenceItem, randomizeMinutes);
                            }

                            // Save items to system
                            synchronized (actuatorItems) {
                                actuatorItems.add(presenceItem);
                            }
                            keyItems.add(presenceItem);
                        }
                    }

                    // Register this key's items directly after parsing them
                    register(keyItems);
                } catch (IllegalArgumentException ex) {
                    log.error("Unable to parse device id or message type", ex);
                }
            }
        }

        // Register sensors
        Map<String, String> sensorProperties = Util.matchingSubset(properties, "sensor.", false);
        synchronized (sensorItems) {
            sensorItems.clear();
        }
        for (String key : sensorProperties.keySet()) {

            log.debug("Processing key '" + key + "'");

            String value = Util.prepareProperty(sensorProperties.get(key));

            List<String> keyParts = Arrays.asList(key.split("\\."));
            if (keyParts == null || keyParts.size() < 2) {
                log.error("Given key '" + key + "' not valid");
                continue;
            }

            try {

                Integer sensorId = Integer.parseInt(keyParts.get(0));
                DeviceMessageType sensorMessageType = DeviceMessageType.valueOf(keyParts.get(1));

                if (sensorId == null || sensorMessageType == null) {
                    log.error("Unable to parse entry with key 'sensor." + key + "'");
                    continue;
                }
                log.debug("Sensor id: " + sensorId);
                log.debug("Sensor message type: " + sensorMessageType);

                if (!sensors.containsKey(sensorId)) {
                    log.error("Unable to find sensor with id '"+sensorId+"'"); 
                    continue;
                }

                DBDevice sensor = sensors.get(sensorId);
                List<DeviceMessageType> deviceMessageTypes = DeviceMessageType.getFlagsForDeviceType(sensor.getType());
                if (!deviceMessageTypes.contains(sensorMessageType)) {
                    log.error("Given DeviceMessageType '" + sensorMessageType + "' not valid for sensor with id '" + sensorId+"'");
                    continue;
                }

                // Save items to system
                SensorItem sensorItem;
                // Only "on", in any case and with surrounding spaces allowed, makes an on sensor.
                // Any other value, or null, makes an off sensor.
                if(value != null && value.trim().equalsIgnoreCase("on")) {
                    sensorItem = new SensorItem(sensor, sensorMessageType, true);
                } else {
                    sensorItem = new SensorItem(sensor, sensorMessageType, false);
                }

                sensorItems.add(sensorItem);
            } catch (IllegalArgumentException ex) {
                log.error("Unable to parse device id or message type", ex);
            }
        }
    }

    /**
     * For each item: an item with an end time on a device with more than two types is rejected. An
     * item without an end time gets one daily start job. If now falls inside the window, the type
     * is posted immediately and only the end job is scheduled. Otherwise both start and end jobs
     * are scheduled.
     */
    private void register(Set<ActuatorItem> presenceItems) {
        for (final ActuatorItem item : presenceItems) {
            List<DeviceMessageType> deviceMessageTypes = DeviceMessageType.getFlagsForDeviceType(item.getDevice().getType());
            if (item.getEndTime() != null && deviceMessageTypes.size() > 2) {
                log.error("End time not possible for device '" + item.getDevice().getId() + "' which has " + deviceMessageTypes.size() + " possible DeviceMessageTypes");
            } else {
                // Just switch
                if (item.getEndTime() == null) {
                    // The job name combines device id, phase and time. It is the key in
                    // scheduledJobs that unregister uses to cancel the job.
                    schedulePresenceItem("actuator-" + item.getDevice().getId() + "-start-" + item.getStartTime(), item, item.getDeviceMessageType(), item.getStartTime());
                } else {
                    // Check if we should switch now
                    if(item.getEndTime() != null && LocalTime.now().isAfter(item.getStartTime()) && LocalTime.now().isBefore(item.getEndTime())) {
                        postEvent(item, item.getDeviceMessageType());
                        schedulePresenceItem("actuator-" + item.getDevice().getId() + "-end-" + item.getEndTime(),
                        item, getOpposite(deviceMessageTypes, item.getDeviceMessageType()), item.getEndTime());
                    } else {
                        // Single switching events
                        schedulePresenceItem("actuator-" + item.getDevice().getId() + "-start-" + item.getStartTime(), item, item.getDeviceMessageType(), item.getStartTime());
                        // Switch to the opposite value at end time
                        schedulePresenceItem("actuator-" + item.getDevice().getId() + "-end-" + item.getEndTime(),
                            item, getOpposite(deviceMessageTypes, item.getDeviceMessageType()), item.getEndTime());
                    }
                }
            }
        }
    }

    /**
     * Shifts start and end time by a random number of minutes within the given range.
     */
    private void randomizeItem(ActuatorItem item, Integer randomMinutes) {
        // Start and end are shifted independently. Example: 18:00–18:10 with 15 minutes, shifts
        // +12 and −8, gives 18:12 and 18:02. Since 18:02 is before 18:12, the end becomes 18:13.
        // Joda LocalTime wraps at midnight, so 23:55 plus 10 minutes is 00:05.
        item.setStartTime(item.getStartTime().plusMinutes(rand.nextInt(-randomMinutes, randomMinutes)));
        if (item.getEndTime() != null) {
            LocalTime randomEndTime = item.getEndTime().plusMinutes(rand.nextInt(-randomMinutes, randomMinutes));
            if (randomEndTime.isBefore(item.getStartTime())) {
                item.setEndTime(item.getStartTime().plusMinutes(1));
            } else {
                item.setEndTime(randomEndTime);
            }
        }
    }

    /**
     * Returns the other message type of a device with exactly two message types, otherwise null.
     */
    private DeviceMessageType getOpposite(List<DeviceMessageType> deviceMessageTypes, DeviceMessageType deviceMessageType) {
        // Example: with types [A, B], A gives B. A type not in the list gives the first element. A
        // list of any size other than two gives null.
        if (deviceMessageTypes.size() == 2) {
            for (DeviceMessageType item : deviceMessageTypes) {
                if (!item.equals(deviceMessageType)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Schedules a daily job that sends the given message type at the given time.
     */
    private synchronized void schedulePresenceItem(String name, final ActuatorItem item, final DeviceMessageType messageType, LocalTime time) {
        // Invalid arguments are ignored without logging. For example, a null opposite type means
        // no end job is scheduled.
        if (name != null && !name.isEmpty() && item != null && messageType != null && time != null) {
            // The time is placed on today's date in the default time zone. A time already passed
            // moves to tomorrow, so the first run is never in the past.
            DateTime executionTime = time.toDateTimeToday();
            if (executionTime.isBefore(DateTime.now())) {
                executionTime = executionTime.plusDays(1);
            }
            
            log.debug("schedulePresenceItem: " + time + " -> " + name + " (" + executionTime + ")");

            // Karaf's AT(date, times, period) with times −1 repeats without limit, every 86400
            // seconds, which is once a day.
            ScheduleOptions scheduleOptions = scheduler.AT(executionTime.toDate(), -1, 60 * 60 * 24);
            scheduleOptions.name(name);
            scheduleOptions.canRunConcurrently(false);

            try {
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        postEvent(item, messageType);
                    }
                }, scheduleOptions);
                // A name is recorded only after the scheduler accepted the job, so unregister
                // cancels only jobs that exist.
                synchronized (scheduledJobs) {
                    scheduledJobs.put(name, item);
                }
            } catch (Throwable ex) {
                log.error("Error scheduling item", ex);
            }
        }
    }

    private void postEvent(ActuatorItem item, DeviceMessageType messageType) {
        Event event = EventBuilder.createDeviceRequestEvent(item.getDevice(), messageType);
        log.info("Send device request for device '" + item.getDevice().getId() + "' and message type '" + messageType.name() + "'");
        // EventAdmin.postEvent delivers asynchronously, so this returns without waiting for the
        // device request to be handled.
        eventAdmin.postEvent(event);
    }

    private void doEnable() {
        
        // Don't handle twice
        if(isEnabled) {
            return;
        }
        
        try {
            log.info("Enabled");
            setEnabled(true);
            // isEnabled is set before updated runs, because process builds actuator items only
            // when it sees the simulation enabled.
            updated(getConfiguration());
        } catch (Throwable ex) {
            log.error("Error while enabling", ex);
        }
    }

    private void doDisable() {
        
        // Don't handle twice
        if(!isEnabled) {
            return;
        }
        
        try {
            log.info("Disabled");
            setEnabled(false);
            // Only jobs are cancelled, so the item sets still show the last plan until process
            // runs again.
            unregister();
        } catch (Throwable ex) {
            log.error("Error while disabling", ex);
        }
    }

    /**
     * Unschedule all registered jobs and clear list.
     */
    private synchronized void unregister() {
        // The recalculation job has a fixed name, and every other job's name comes from
        // scheduledJobs, so together they cover all jobs this class schedules.
        scheduler.unschedule(SCHEDULER_NAME_RECALCULATE);
        synchronized (scheduledJobs) {
            for (String name : scheduledJobs.keySet()) {
                scheduler.unschedule(name);
            }
            scheduledJobs.clear();
        }
    }

    private void registerService() {
        Bundle bundle = FrameworkUtil.getBundle(this.getClass());
        // Outside an OSGi framework there is no bundle, so the component works without the
        // ManagedService registration.
        if (bundle == null) {
            return;
        }
        BundleContext bundleContext = bundle.getBundleContext();
        if (bundleContext == null) {
            return;
        }
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        // This pid matches the one read in getConfiguration, so Configuration Admin delivers that
        // same configuration to updated.
        properties.put("service.pid", "at.wellaza.homer.processing.presence");
        serviceRegistration = bundleContext.registerService(ManagedService.class.getName(),
                this, properties);
    }

    private void unregisterService() {
        // The registration is null when registerService returned early, and then there is nothing
        // to withdraw.
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
        }
    }
}
