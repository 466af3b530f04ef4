/*
 * Exercises the simulator inside a fresh example host per test, with storage in a temporary folder
 * and a catcher that records device request events. Each test configures through
 * ConfigurationAdmin, starts, waits for the configuration to arrive, and then checks job names,
 * the simulator's lists, the enabled meta value or the recorded requests. Tests that depend on the
 * clock choose windows around the present hour and wait out the last minutes of the day.
 */
package at.wellaza.homer.processing.presence;

import static at.wellaza.homer.processing.presence.example.PresenceSimulatorExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValue;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.wellaza.homer.processing.presence.example.PresenceSimulatorExample;
import at.wellaza.homer.processing.presence.impl.PresenceSimulatorImpl;
import at.wellaza.homer.processing.presence.model.ActuatorItem;
import at.wellaza.homer.processing.presence.model.SensorItem;

import java.io.StringReader;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.shredzone.commons.suncalc.SunTimes;

/**
 * The jobs of the simulator, wired as the example wires it; requests are the device requests
 * caught on EventAdmin as "deviceId:MessageType".
 */
public class PresenceSimulatorTest {

    /**
     * The key under which the configuration service holds the enabled state as a meta value.
     */
    private static final String ENABLED = "at.wellaza.homer.processing.presence.enabled";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PresenceSimulatorExample host;
    private PresenceSimulatorImpl simulator;
    /**
     * EventAdmin delivers requests on its own threads while the test thread reads and clears the
     * list, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = new PresenceSimulatorExample(folder.newFolder());
        simulator = host.simulator;
        // A request for device 1 with ON is recorded as "1:ON".
        EventHandler catcher = event -> {
            DBMessage message = (DBMessage) event.getProperty(EventProperties.MESSAGE.name());
            requests.add(message.getDeviceId() + ":" + message.getMessageType());
        };
        // The catcher is registered before any test starts the simulator, so no request sent at
        // start is missed.
        host.register(EventHandler.class, catcher, EventConstants.EVENT_TOPIC, EventTopic.HOMECONTROL_DEVICE_REQUEST.getTopic());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private static Properties properties(String text) throws Exception {
        Properties properties = new Properties();
        // Every configuration begins with recalculation.time=03:00, because awaitConfigured waits
        // for the job that this setting produces. A later line in the text with the same key would
        // replace it, since Properties.load keeps the last value.
        properties.load(new StringReader("recalculation.time=03:00\n" + text));
        return properties;
    }

    /**
     * configure may run before start: ConfigurationAdmin keeps the configuration until the
     * ManagedService registers, then delivers it.
     */
    private void start(String configuration) throws Exception {
        host.configure(properties(configuration));
        host.start();
        host.awaitConfigured();
    }

    private Set<String> jobs() throws Exception {
        // Job names carry LocalTime's text form, so 07:00 appears as
        // "actuator-1-start-07:00:00.000".
        return host.scheduler.getJobs().keySet();
    }

    /**
     * Waits until the day is over when it is within three minutes of midnight, so that the test
     * and the simulator see the same day.
     */
    private static void waitOutEndOfDay() throws InterruptedException {
        // From 23:57 onward the loop sleeps in one-second steps until midnight has passed.
        while (LocalTime.now().isAfter(new LocalTime(23, 57))) {
            Thread.sleep(1000);
        }
    }

    /**
     * Requests posted by one thread arrive in order: this posts the marker "0:ON" from the test
     * thread and waits for it, so all that this thread posted before has arrived.
     */
    private void awaitMarker() throws Exception {
        // Device 0 is not among the host's devices; the marker only travels through postEvent to
        // the catcher.
        host.eventAdmin.postEvent(EventBuilder.createDeviceRequestEvent(new DBDevice(0, DeviceType.SWITCH), DeviceMessageType.ON));
        await(() -> requests.contains("0:ON"));
    }

    /**
     * A window that holds the present time; no window holds the day's last minute.
     */
    private static String windowNow() throws InterruptedException {
        waitOutEndOfDay();
        // Ends at 23:59 rather than midnight. Because waitOutEndOfDay has returned before 23:57,
        // the present time lies inside this window.
        return "00:00-23:59";
    }

    /**
     * The start hour of a one-hour window that does not hold the present time.
     */
    private static int laterHour() {
        // At 10:30 this returns 13, so the window is 13:00-14:00. At 15:00 it returns 1, so the
        // window is 01:00-02:00. Neither window holds the present time.
        return LocalTime.now().getHourOfDay() < 12 ? 13 : 1;
    }

    private static String window(int hour) {
        // window(13) gives "13:00-14:00"; callers pass only 1 or 13, so the end hour never reaches
        // 24.
        return String.format("%02d:00-%02d:00", hour, hour + 1);
    }

    private static String job(int device, String edge, int hour) {
        return String.format("actuator-%d-%s-%02d:00:00.000", device, edge, hour);
    }

    @Test
    public void initLoadsTheStateAndDestroyStopsEverything() throws Exception {
        start("initial.enabled=true\nactuator.1.ON=07:00");
        assertTrue(simulator.isEnabled());
        assertTrue(host.configurationService.getMetaValue(ENABLED).getBooleanValue());
        assertTrue(jobs().contains("actuator-1-start-07:00:00.000"));

        simulator.destroy();
        assertTrue(jobs().isEmpty());
        host.configurationService.setMetaValue(new ConfigurationValue(ENABLED, false, false));
        // The test expects a meta value change after destroy to leave isEnabled unchanged.
        assertTrue("no longer listening", simulator.isEnabled());
    }

    // Only 1 or true enable at start
    @Test
    public void otherInitialValuesLeaveItDisabled() throws Exception {
        start("initial.enabled=yes\nactuator.1.ON=07:00");
        assertFalse(simulator.isEnabled());
        assertFalse(host.configurationService.getMetaValue(ENABLED).getBooleanValue());
        // With "yes" the actuator entry yields no job, and only the recalculation trigger is left.
        assertEquals(Set.of("recalculation-trigger"), jobs());
    }

    @Test
    public void configurationAdminUpdatesRebuildTheJobs() throws Exception {
        start("initial.enabled=true\nactuator.1.ON=07:00");
        host.configure(properties("actuator.1.ON=08:00"));
        // ConfigurationAdmin delivers the new configuration asynchronously, so the test polls for
        // the new job.
        await(() -> jobs().contains("actuator-1-start-08:00:00.000"));
        assertFalse(jobs().contains("actuator-1-start-07:00:00.000"));
    }

    @Test
    public void actuatorEntriesBecomeDailyJobs() throws Exception {
        int hour = laterHour();
        // A window that does not hold the present time gets both a start job and an end job, and
        // nothing is sent at once.
        start("initial.enabled=true\nactuator.1.ON=" + window(hour) + "\nactuator.2.DOWN=20:00");
        assertEquals(Set.of("recalculation-trigger", job(1, "start", hour), job(1, "end", hour + 1), "actuator-2-start-20:00:00.000"), jobs());
        String schedule = host.scheduler.getJobs().get(job(1, "start", hour)).schedule();
        // The schedule text ends with -1 repetitions and a period of 86400 seconds, which is 24
        // hours, so the job runs daily.
        assertTrue(schedule, schedule.endsWith(", -1, 86400)"));
    }

    // An item whose window holds the present time switches at once, and once among other entries
    @Test
    public void itemInItsWindowSwitchesAtOnce() throws Exception {
        // Because the window holds the present time, device 1 gets only its end job, and ON is
        // requested at once.
        start("initial.enabled=true\nactuator.1.ON=" + windowNow() + "\nactuator.1.OFF=07:00\nactuator.2.STOP=20:00");
        await(() -> requests.contains("1:ON"));
        assertEquals(Set.of("recalculation-trigger", "actuator-1-end-23:59:00.000", "actuator-1-start-07:00:00.000",
                "actuator-2-start-20:00:00.000"), jobs());
        requests.clear();
        simulator.recalculate();
        awaitMarker();
        // The exact list shows that recalculate sent device 1's ON exactly once, before the
        // marker. The OFF at 07:00 and the STOP at 20:00 sent nothing.
        assertEquals(List.of("1:ON", "0:ON"), requests);
    }

    // Bad entries are logged and skipped, the others still work
    @Test
    public void badEntriesAreSkipped() throws Exception {
        // Of these entries the test expects only actuator.1.ON to become a job, and only
        // sensor.3.CLOSED to become a sensor item.
        start("initial.enabled=true\n"
                + "actuator.9.ON=07:00\n"
                + "actuator.1.UP=07:00\n"
                + "actuator.1.ONN=07:00\n"
                + "actuator.1.OFF=7h,09:00-09:00\n"
                + "actuator.2.DOWN=10:00-11:00\n"
                + "actuator.1.ON=07:00\n"
                + "sensor.3.OPN=on\n"
                + "sensor.3.CLOSED=on\n");
        assertEquals(Set.of("recalculation-trigger", "actuator-1-start-07:00:00.000"), jobs());
        List<SensorItem> sensors = simulator.getSensorItems();
        assertEquals(1, sensors.size());
        assertEquals(DeviceMessageType.CLOSED, sensors.get(0).getDeviceMessageType());
    }

    @Test
    public void sunriseAndSunsetFollowThePlace() throws Exception {
        // Waiting out the day keeps the test's "today" for SunTimes the same day as the
        // simulator's.
        waitOutEndOfDay();
        // The fallbacks 00:01 and 00:02 differ from the computed times for these coordinates.
        // Equality with the computed values therefore shows that the coordinates, not the
        // fallbacks, were used.
        start("initial.enabled=true\nweather.lat=48.21\nweather.lon=16.37\nweather.fallback.sunrise=00:01\n"
                + "weather.fallback.sunset=00:02\nactuator.2.DOWN=<sunset>");
        SunTimes times = SunTimes.compute().today().oneDay().at(48.21, 16.37).execute();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm");
        String sunset = times.getSet().format(format);
        assertEquals(Map.of("sunrise", times.getRise().format(format), "sunset", sunset), simulator.getVariables());
        // The <sunset> placeholder is replaced by the computed sunset before the entry is read as
        // a time.
        assertTrue(jobs().contains("actuator-2-start-" + sunset + ":00.000"));
    }

    @Test
    public void randomShiftStaysWithinTheMinutes() throws Exception {
        // The ".30" suffix allows a random shift of up to 30 minutes. The string holds the window
        // 20 times with a trailing comma, and the test expects exactly 20 items.
        start("initial.enabled=true\nactuator.1.ON.30=" + "12:00-13:00,".repeat(20));
        Set<LocalTime> starts = new HashSet<LocalTime>();
        for (ActuatorItem item : simulator.getActuatorItems()) {
            // Minutes of the day: 12:00 is 720, so a start of 11:45 gives 705, and |705 - 720| =
            // 15 is within 30.
            assertTrue(Math.abs(item.getStartTime().getMillisOfDay() / 60000 - 12 * 60) <= 30);
            assertTrue(Math.abs(item.getEndTime().getMillisOfDay() / 60000 - 13 * 60) <= 30);
            starts.add(item.getStartTime());
        }
        assertEquals(20, simulator.getActuatorItems().size());
        // At least two different starts among the 20 items show that the shift is drawn per item.
        assertTrue(starts.size() > 1);
    }

    @Test
    public void recalculationRunsAtItsTime() throws Exception {
        waitOutEndOfDay();
        start("initial.enabled=true\nactuator.1.ON=07:00");
        // The next 03:00 is today if it is still ahead, otherwise tomorrow; the schedule must
        // begin "at(" followed by that minute.
        DateTime next = new LocalTime(3, 0).toDateTimeToday();
        if (next.isBeforeNow()) {
            next = next.plusDays(1);
        }
        String schedule = host.scheduler.getJobs().get("recalculation-trigger").schedule();
        assertTrue(schedule, schedule.startsWith("at(" + next.toString("yyyy-MM-dd'T'HH:mm")));

        ActuatorItem before = simulator.getActuatorItems().get(0);
        host.scheduler.trigger("recalculation-trigger");
        // Triggering runs the recalculation at once. The test then waits until the single item is
        // a new object.
        await(() -> simulator.getActuatorItems().size() == 1 && !simulator.getActuatorItems().contains(before));
    }

    @Test
    public void sensorMessagesEnableAndDisable() throws Exception {
        start("initial.enabled=true\nsensor.3.OPEN=off\nsensor.3.CLOSED=on");
        // sendEvent returns only after the handlers have run, so isEnabled can be checked right
        // after.
        host.eventAdmin.sendEvent(new Event(EventTopic.HOMECONTROL_DEVICE_MESSAGE.getTopic(),
                Map.of(EventProperties.MESSAGE.name(), new DBMessage(3, DeviceMessageType.OPEN))));
        assertFalse(simulator.isEnabled());
        host.eventAdmin.sendEvent(new Event(EventTopic.HOMECONTROL_DEVICE_MESSAGE.getTopic(),
                Map.of(EventProperties.MESSAGE.name(), new DBMessage(3, DeviceMessageType.CLOSED))));
        assertTrue(simulator.isEnabled());
    }

    @Test
    public void deviceChangeReloadsTheDevices() throws Exception {
        start("initial.enabled=true\nactuator.4.ON=07:00");
        host.dataAccess.addDevice(DeviceCategoryType.MDC_AI_TYPE_ACTUATOR, new DBDevice(4, DeviceType.SWITCH));
        simulator.recalculate();
        // Device 4 was added after start, and recalculate alone does not pick it up.
        assertFalse(jobs().contains("actuator-4-start-07:00:00.000"));

        // The configuration change event makes the simulator reload its devices; the following
        // recalculate then schedules device 4.
        host.eventAdmin.sendEvent(new Event(EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE.getTopic(), Map.of()));
        simulator.recalculate();
        assertTrue(jobs().contains("actuator-4-start-07:00:00.000"));
    }

    @Test
    public void enableAndDisableDirectlyAndThroughTheMetaValue() throws Exception {
        start("initial.enabled=false\nactuator.1.ON=07:00");
        String job = "actuator-1-start-07:00:00.000";
        simulator.enable();
        assertTrue(simulator.isEnabled() && jobs().contains(job));
        assertTrue(host.configurationService.getMetaValue(ENABLED).getBooleanValue());
        simulator.disable();
        assertTrue(!simulator.isEnabled() && jobs().isEmpty());
        assertFalse(host.configurationService.getMetaValue(ENABLED).getBooleanValue());

        // setMetaValue calls each listener before it returns, so the assertion right after sees
        // the result.
        host.configurationService.setMetaValue(new ConfigurationValue(ENABLED, true, false));
        assertTrue(simulator.isEnabled() && jobs().contains(job));
        host.configurationService.setMetaValue(new ConfigurationValue(ENABLED, false, false));
        assertTrue(!simulator.isEnabled() && jobs().isEmpty());
    }

    @Test
    public void listsShowItemsAndVariables() throws Exception {
        // Without weather.lat and weather.lon, the variables come from the fallbacks, and both
        // placeholders in actuator.1.ON resolve to them.
        start("initial.enabled=true\nweather.fallback.sunrise=06:00\nweather.fallback.sunset=18:00\n"
                + "actuator.1.ON=<sunrise>-<sunset>\nsensor.3.OPEN=off");
        assertEquals(Map.of("sunrise", "06:00", "sunset", "18:00"), simulator.getVariables());
        ActuatorItem item = simulator.getActuatorItems().get(0);
        assertEquals(List.of(1, DeviceMessageType.ON, new LocalTime(6, 0), new LocalTime(18, 0)),
                List.of(item.getDevice().getId(), item.getDeviceMessageType(), item.getStartTime(), item.getEndTime()));
        SensorItem sensor = simulator.getSensorItems().get(0);
        assertEquals(List.of(3, DeviceMessageType.OPEN, false),
                List.of(sensor.getDevice().getId(), sensor.getDeviceMessageType(), sensor.getOn()));
    }

    @Test
    public void recalculateRebuildsFromTheConfiguration() throws Exception {
        start("initial.enabled=true\nactuator.1.ON=07:00");
        ActuatorItem before = simulator.getActuatorItems().get(0);
        // With the trigger removed, the recalculate must schedule it again and build new items.
        host.scheduler.unschedule("recalculation-trigger");
        simulator.recalculate();
        assertTrue(jobs().contains("recalculation-trigger"));
        assertNotSame(before, simulator.getActuatorItems().get(0));
    }

    @Test
    public void resetSendsThePlannedState() throws Exception {
        // Device 4 is added before start, so it is among the devices loaded at init.
        host.dataAccess.addDevice(DeviceCategoryType.MDC_AI_TYPE_ACTUATOR, new DBDevice(4, DeviceType.SWITCH));
        start("initial.enabled=true\nactuator.1.ON=" + windowNow() + "\nactuator.4.ON=" + window(laterHour())
                + "\nactuator.2.DOWN=07:00");
        await(() -> requests.contains("1:ON"));
        requests.clear();
        simulator.reset();
        awaitMarker();
        // The test expects reset to send device 1 ON (inside its window) and device 4 OFF (outside
        // its window), and nothing for the blind, whose entry has only a start time. A set is
        // compared because of the arrival order of these requests.
        assertEquals(Set.of("0:ON", "1:ON", "4:OFF"), new HashSet<String>(requests));
    }

    @Test
    public void scheduledJobsSendDeviceRequests() throws Exception {
        int hour = laterHour();
        start("initial.enabled=true\nactuator.1.ON=" + window(hour));
        // Triggering the start job sends the entry's ON; triggering the end job sends the switch's
        // other type, OFF.
        host.scheduler.trigger(job(1, "start", hour));
        await(() -> requests.contains("1:ON"));
        host.scheduler.trigger(job(1, "end", hour + 1));
        await(() -> requests.contains("1:OFF"));
    }
}
