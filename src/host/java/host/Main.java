/*
 * Reads output options and steps from the command line, checks each step's name and argument
 * count, and passes them to HostRun as system properties. It then starts the ad server, runs
 * HostRun through JUnitCore, stops the server whatever happens, prints any failures and exits with
 * 0 on success, 1 on failure, or 2 for a bad command line.
 */
package host;

import adserver.AdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (run.sh): starts the ad server stand-in, then runs the app under Robolectric (HostRun, which needs
 * a JUnit runner, starts the backend stand-in) and does the steps given on the command line.
 */
public final class Main {

    /** Steps and the number of arguments each takes */
    static final Map<String, Integer> STEPS = Map.ofEntries(
            Map.entry("agree", 0), Map.entry("disagree", 0), Map.entry("press", 1),
            Map.entry("tap", 2), Map.entry("fling", 4), Map.entry("click", 1),
            Map.entry("speak", 1), Map.entry("back", 0), Map.entry("screen-off", 0),
            Map.entry("screen-on", 0), Map.entry("launch", 0), Map.entry("offline", 0),
            Map.entry("online", 0), Map.entry("wait", 1), Map.entry("clock", 1), Map.entry("notification", 1),
            Map.entry("reboot", 0), Map.entry("referrer", 1));

    private static final String USAGE = "usage: run.sh [-o FILE.png] [-a FILE.wav] [-v] STEP...\n"
            + "steps: agree | disagree | press BUTTON_TEXT | tap X Y | fling X1 Y1 X2 Y2 | click VIEW_ID\n"
            + "       | speak FILE.wav | back | screen-off | screen-on | launch | offline | online | wait MS\n"
            + "       | clock HH:MM | notification ID | reboot | referrer TEXT";

    private Main() {
    }

    /**
     * Options and steps may be mixed in any order; -o or -a without a following value falls to the
     * error case.
     */
    public static void main(String[] args) throws Exception {
        String png = "target/screen.png";
        String wav = "target/speaker.wav";
        boolean log = false;
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-o") && i + 1 < args.length) {
                png = args[++i];
            } else if (args[i].equals("-a") && i + 1 < args.length) {
                wav = args[++i];
            } else if (args[i].equals("-v")) {
                log = true;
            } else if (STEPS.containsKey(args[i]) && i + STEPS.get(args[i]) < args.length) {
                StringBuilder step = new StringBuilder(args[i]);
                for (int n = STEPS.get(args[i]); n > 0; n--) {
                    step.append('\t').append(args[++i]);
                }
                steps.add(step.toString());
            } else {
                System.err.println("unknown step or missing argument: " + args[i] + "\n" + USAGE);
                System.exit(2);
            }
        }
        // HostRun reads these in the same JVM, so they must be set before JUnitCore runs it.
        System.setProperty("host.steps", String.join("\n", steps));
        System.setProperty("host.png", png);
        System.setProperty("host.wav", wav);
        System.setProperty("host.log", Boolean.toString(log));

        AdServer adServer = new AdServer(8766);
        Result result;
        try {
            result = new JUnitCore().run(HostRun.class);
        } finally {
            // Stopped even if the run throws.
            adServer.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits explicitly, as threads still running could otherwise keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
