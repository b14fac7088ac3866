/*
 * Reads a JSON configuration, builds the configured inputs and outputs around one shared
 * AirplaneController, starts them, and then waits for a stop word on the console or runs until the
 * JVM is terminated. Each input is paired with a decoder that writes into the controller, and each
 * output is handed the same controller to read from. The static inputs and outputs lists are
 * filled in configuration order by main and later walked by Shutdown, which stops every input
 * before any output and then stops statistics reporting. An input may name an output through
 * "for", and that link is resolved only after both lists are built.
 */
package com.ralnevan.adsb_hub;

import com.ralnevan.adsb_hub.controllers.AirplaneController;
import com.ralnevan.adsb_hub.controllers.ConfigController;
import com.ralnevan.adsb_hub.decoders.ADSB1090;
import com.ralnevan.adsb_hub.decoders.AVRText;
import com.ralnevan.adsb_hub.decoders.BeastBinary;
import com.ralnevan.adsb_hub.decoders.JsonText;
import com.ralnevan.adsb_hub.decoders.OpenSkyText;
import com.ralnevan.adsb_hub.decoders.SBSBinary;
import com.ralnevan.adsb_hub.decoders.SBSText;
import com.ralnevan.adsb_hub.inputs.ADSBExchangeInput2;
import com.ralnevan.adsb_hub.inputs.AVRTcpInput;
import com.ralnevan.adsb_hub.inputs.BeastTcpInput;
import com.ralnevan.adsb_hub.inputs.FeedInfoInput;
import com.ralnevan.adsb_hub.inputs.OpenSkyInput;
import com.ralnevan.adsb_hub.inputs.RtlTcpInput;
import com.ralnevan.adsb_hub.inputs.SBS3TcpInput;
import com.ralnevan.adsb_hub.inputs.SBSTcpInput;
import com.ralnevan.adsb_hub.interfaces.IInput;
import com.ralnevan.adsb_hub.interfaces.IOutput;
import com.ralnevan.adsb_hub.outputs.APNOutput;
import com.ralnevan.adsb_hub.outputs.BonjourOutput;
import com.ralnevan.adsb_hub.outputs.ElasticSearchOutput;
import com.ralnevan.adsb_hub.outputs.GDL90Output;
import com.ralnevan.adsb_hub.outputs.GeoEventOutput;
import com.ralnevan.adsb_hub.outputs.KmlOutput;
import com.ralnevan.adsb_hub.outputs.LametricOutput;
import com.ralnevan.adsb_hub.outputs.RealtimeOutput;
import com.ralnevan.adsb_hub.outputs.RestOutput;
import com.ralnevan.adsb_hub.outputs.SmartWatchOutput;

import java.io.BufferedReader;
import java.io.Console;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Main {

    /**
     * Filled by main in configuration order, with a default feed-information input possibly
     * appended last; Shutdown stops them in the same order.
     */
    private static ArrayList<IInput> inputs = new ArrayList<IInput>();
    /**
     * Built before any input starts, so inputs can be linked to these by name; all are started
     * only after every input has been started.
     */
    private static ArrayList<IOutput> outputs = new ArrayList<IOutput>();

    /**
     * Runs a command string as a process, echoes its standard output line by line, and waits for
     * it to exit. Splitting is on single spaces, so two spaces in a row produce an empty word.
     */
    public  static void TestCamera(String command) {
        String[] items = command.split(" ");

        String[] args = items;
        // With more than two words, the first two become separate arguments and the rest becomes
        // one argument, so "sh -c ls -l /tmp" runs as ["sh", "-c", "ls -l /tmp"]. With two words
        // or fewer, each word is one argument, so "ls -l" runs as ["ls", "-l"].
        if (items.length > 2) {
            String[] dest = new String[ items.length - 2 ];
            System.arraycopy( items, 2, dest, 0, items.length - 2 );
            String restOfCommand = String.join(" ", dest);
            args = new String[] {
                    items[0], items[1], restOfCommand
            };
        }
        try {
            Process pr = Runtime.getRuntime().exec( args );
            BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));

            String line = null;

            // Reads until the process closes its standard output; only that stream is read.
            while ((line=input.readLine()) != null) {
                System.out.println(line);
            }

            // Waits for exit after output is drained; the exit code is not checked.
            pr.waitFor();
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
        // Printed whether or not the command failed to start or was interrupted.
        System.out.println("Ran command " + command);
    }

    /**
     * Printed as the first line of output at startup.
     */
    public static String versionString = "adsb_hub 3.3.1";
    public static String versionDate = "2020-11-30";

    public static void main(String[] args) {

        // A TTL of 0 disables the JVM's DNS cache, so each host lookup, successful or failed, is
        // resolved again rather than reused.
        Security.setProperty("networkaddress.cache.ttl" , "0");
        Security.setProperty("networkaddress.cache.negative.ttl" , "0");

        JSONParser parser = new JSONParser();

        String configFile = null;
        System.out.println(versionString);

        // parse command line parameters
        for (int i = 0; i < args.length; i++) {
            // "config" or "colorconfig" runs the interactive configurator and exits without
            // starting the hub, but only if it appears before the first non-dash argument:
            // ["-v","config"] configures, while ["hub.json","config"] stops at hub.json and never
            // sees "config".
            if (args[i].equals("config") || args[i].equals("colorconfig")) {
                ConfigController cc = new ConfigController( args[i].equals("colorconfig") );
                cc.process();
                return;
            }
            // The first argument not starting with "-" is the config path; the loop stops there,
            // so later arguments are ignored.
            if (!args[i].startsWith("-")) {
                configFile = args[i];
                break;
            }
        }

        // Statistics are enabled only by the statfile.name system property, with the report
        // rewritten every 60 seconds.
        if (System.getProperty("statfile.name") != null) {
            StatManager.getInstance().Start(System.getProperty("statfile.name"), 60);
        }

        PrintStream ps = null;
        try {
            // Standard error goes to adsb_log.err in the working directory from here on; if that
            // file can't be opened, the trace above still goes to the console and stderr is left
            // unchanged.
            ps = new PrintStream("adsb_log.err");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        if (ps != null) System.setErr(ps);

        // One controller is shared by every decoder and every output built below.
        AirplaneController controller = new AirplaneController();

        try {

            Object obj = null;

            if (configFile == null || configFile.length() == 0) {
                // With no config path given, the configuration bundled in the jar is used.
                obj = parser.parse(new InputStreamReader(parser.getClass().getResourceAsStream("/META-INF/spring/adsb_hub.json")));
            } else {
                try (FileReader reader = new FileReader(configFile)) {
                    obj = parser.parse(reader);
                }
            }

            // The top level must be a JSON object holding both an "input" and an "output" array.
            JSONObject jsonObject = (JSONObject) obj;

            Boolean feedInputFound = false;

            JSONArray jsonArray = (JSONArray) jsonObject.get("input");

            for (Iterator<JSONObject> iterator = jsonArray.iterator(); iterator.hasNext();) {
                IInput input = null;

                JSONObject inputObject = iterator.next();

                String inputType = (String) inputObject.get("type");

                // Default 131072 bytes, replaced by the buffer.size property when it parses as an
                // int; a bad value is reported and the default kept.
                int bufferSize = 131072;
                if (System.getProperty("buffer.size") != null) {
                    try {
                        bufferSize = Integer.parseInt(System.getProperty("buffer.size"));
                    } catch (Exception ex) {
                        System.out.println("Can't extract buffer.size: " + ex.getMessage());
                    }
                }

                // Default 3; of the input types below, only rtl_tcp takes a thread count.
                int processingThreads = 3;
                if (System.getProperty("processing.threads") != null) {
                    try {
                        processingThreads = Integer.parseInt(System.getProperty("processing.threads"));
                    } catch (Exception ex) {
                        System.out.println("Can't extract processing.threads: " + ex.getMessage());
                    }
                }

                // Types are matched ignoring case, and each branch tests a different name, so at
                // most one matches; an unknown type leaves input null and the entry is dropped
                // without a message.
                if (inputType.equalsIgnoreCase("rtl_tcp")) {
                    input = new RtlTcpInput(bufferSize, processingThreads);
                    input.setBinaryProcessor(new ADSB1090(controller));
                }
                if (inputType.equalsIgnoreCase("beast_tcp")) {
                    input = new BeastTcpInput(bufferSize);
                    input.setBinaryProcessor(new BeastBinary(controller));
                }
                if (inputType.equalsIgnoreCase("sbs_tcp")) {
                    input = new SBSTcpInput(bufferSize);
                    input.setBinaryProcessor(new SBSBinary(controller));
                }
                if (inputType.equalsIgnoreCase("sbs3_tcp")) {
                    input = new SBS3TcpInput(bufferSize);
                    input.setBinaryProcessor(new SBSText(controller));
                }
                // feed_info has no decoder attached; recording it here prevents the default
                // feed-information input from being added below.
                if (inputType.equalsIgnoreCase("feed_info")) {
                    input = new FeedInfoInput(controller);
                    feedInputFound = true;
                }
                if (inputType.equalsIgnoreCase("adsb_exchange")) {
                    input = new ADSBExchangeInput2();
                    input.setBinaryProcessor(new JsonText(controller));
                }
                if (inputType.equalsIgnoreCase("avr")) {
                    input = new AVRTcpInput();
                    input.setBinaryProcessor(new AVRText(controller));
                }
                if (inputType.equalsIgnoreCase("opensky")) {
                    input = new OpenSkyInput();
                    input.setBinaryProcessor(new OpenSkyText(controller));
                }
                // Reserved keys fill the input's own fields; every other key is kept in params for
                // the input to read.
                if (input != null) {
                    Set keys = inputObject.keySet();
                    for (Iterator<String> iterator2 = keys.iterator(); iterator2.hasNext();) {
                        String key = iterator2.next();

                        if (key.equalsIgnoreCase("type")) {
                            // ignore
                        } else if (key.equalsIgnoreCase("name")) {
                            input.name = (String) inputObject.get(key);
                        } else if (key.equalsIgnoreCase("for")) {
                            input.forOutputName = (String) inputObject.get(key);
                        } else if (key.equalsIgnoreCase("host")) {
                            input.host = (String) inputObject.get(key);
                        } else if (key.equalsIgnoreCase("port")) {
                            // json-simple returns Long for integer numbers, so the port must be an
                            // unquoted integer; a quoted or decimal value makes this cast throw
                            // ClassCastException.
                            input.port = (Long) inputObject.get(key);
                        } else if (key.equalsIgnoreCase("color")) {
                            input.color = (String) inputObject.get(key);
                        } else {
                            // Any other key's value must be a JSON string, or the cast throws.
                            input.params.put(key, (String) inputObject.get(key));
                        }
                    }

                    inputs.add(input);
                }
            }

            // Without an explicit feed_info entry, one is added after all configured inputs.
            if (!feedInputFound) {
                IInput input = new FeedInfoInput(controller);
                input.name = "Feed Information";
                inputs.add(input);
            }

            jsonArray = (JSONArray) jsonObject.get("output");

            for (Iterator<JSONObject> iterator = jsonArray.iterator(); iterator.hasNext();) {
                IOutput output = null;

                JSONObject outputObject = iterator.next();

                String outputType = (String) outputObject.get("type");

                // Same pattern as inputs: unknown types are skipped, and each known output is
                // given the shared controller.
                if (outputType.equalsIgnoreCase("bonjour")) {
                    output = new BonjourOutput();
                    output.setAirplaneController( controller );
                }
                if (outputType.equalsIgnoreCase("rest")) {
                    output = new RestOutput();
                    // Among the output types, only rest calls recordAllEvents on the controller,
                    // and it does so before attaching to it.
                    controller.recordAllEvents();
                    output.setAirplaneController( controller );
                }
                if (outputType.equalsIgnoreCase("realtime")) {
                    output = new RealtimeOutput();
                    output.setAirplaneController( controller );
                }
                if (outputType.equalsIgnoreCase("elasticsearch")) {
                    output = new ElasticSearchOutput();
                    output.setAirplaneController( controller );
                }
                if (outputType.equalsIgnoreCase("kml")) {
                    output = new KmlOutput();
                    output.setAirplaneController( controller );
                }
                if (outputType.equalsIgnoreCase("geoevent")) {
                    output = new GeoEventOutput();
                    output.setAirplaneController( controller );
                }
                if (outputType.equalsIgnoreCase("apn")) {
                    output = new APNOutput();
                    output.setAirplaneController( controller );
                }
                if (outputType.equalsIgnoreCase("gdl90")) {
                    output = new GDL90Output();
                    output.setAirplaneController( controller );
                }
                if (outputType.equalsIgnoreCase("lametric")) {
                    output = new LametricOutput();
                    output.setAirplaneController( controller );
                }
                if (outputType.equalsIgnoreCase("smartwatch")) {
                    output = new SmartWatchOutput();
                    output.setAirplaneController( controller );
                }

                // Outputs take no "for" or "color" fields, so those keys land in params like any
                // other.
                if (output != null) {
                    Set keys = outputObject.keySet();
                    for (Iterator<String> iterator2 = keys.iterator(); iterator2.hasNext();) {
                        String key = iterator2.next();

                        if (key.equalsIgnoreCase("type")) {
                            // ignore
                        } else if (key.equalsIgnoreCase("name")) {
                            output.name = (String) outputObject.get(key);
                        } else if (key.equalsIgnoreCase("host")) {
                            output.host = (String) outputObject.get(key);
                        } else if (key.equalsIgnoreCase("port")) {
                            output.port = (Long) outputObject.get(key);
                        } else {
                            output.params.put(key, (String) outputObject.get(key));
                        }
                    }

                    outputs.add(output);
                }
            }

            // Inputs start in configuration order. A "for" name is matched against output names
            // ignoring case, and the first match wins; with no match, forOutput stays unset
            // without a message.
            for (IInput input: inputs) {
                System.out.println(String.format("[START] Starting input %s...", input.name));

                if (input.forOutputName != null && input.forOutputName.length() > 0) {
                    for (IOutput o: outputs) {
                        if (o.name.equalsIgnoreCase(input.forOutputName)) {
                            input.forOutput = o;
                            System.out.println(String.format("Linked to %s", o.name));
                            break;
                        }
                    }
                }

                // A failed start is only logged; the hub keeps running with the remaining inputs
                // and outputs.
                if (input.Start()) {
                    System.out.println(String.format("%s started: OK", input.name));
                } else {
                    System.out.println(String.format("%s started: ERROR", input.name));
                }
            }

            // Outputs start only after every input has been started.
            for (IOutput output: outputs) {
                System.out.println(String.format("[START] Starting output %s...", output.name));
                if (output.Start()) {
                    System.out.println(String.format("%s started: OK", output.name));
                } else {
                    System.out.println(String.format("%s started: ERROR", output.name));
                }
            }

            // Read console entry to stop the server

            boolean background = true;
            // System.console() returns null when the JVM has no interactive terminal, such as when
            // input or output is redirected.
            Console console = System.console();
            if (console != null) {
                // we have a console
                try {
                    String command = null;
                    do {
                        System.out.println("Enter 'adsb' to stop the adsb_hub at any moment");
                        // Returns null at end of input, which also ends the loop and leads to a
                        // shutdown.
                        command = console.readLine();
                    } while (command != null && !command.equalsIgnoreCase("adsb"));
                    Shutdown();
                    // After a console stop, or the end of console input, main returns and prints DONE.
                    background = false;
                } catch (IOError ex) {
                    ex.printStackTrace();
                }
            }
            if (background) {
                // no console, run in background
                System.out.println("Running in background...");
                // Never returns; the process ends only through JVM termination.
                RunInBackground();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Uses print, not println, so no line break follows.
        System.out.print("DONE!");
    }

    /**
     * Registers a hook that stops everything, then keeps the main thread alive. Shutdown hooks run
     * on normal JVM exit or on SIGINT and SIGTERM; SIGKILL ends the process without running them.
     */
    private static void RunInBackground() {
        System.out.println( String.format("Console not found, use 'kill -9 pid' command to shutdown"));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println("Shutdown hook activated...");
                Main.Shutdown();
                System.out.println("DONE!");
            }
        });
        // Sleeps in 100 ms steps forever; an interrupt is only printed and the loop continues.
        while (true) {
            // for ever!
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once, either from the console path or from the shutdown hook. It stops every input,
     * then every output, logging each result without stopping on a failure, and finally stops
     * statistics, which writes a last report.
     */
    private static void Shutdown() {
        for (IInput input: inputs) {
            System.out.println(String.format("Stopping input %s...", input.name));
            if (input.Stop()) System.out.println(String.format("%s stopped: OK", input.name));
            else System.out.println(String.format("%s stopped: ERROR", input.name));
        }

        for (IOutput output: outputs) {
            System.out.println(String.format("Stopping output %s...", output.name));
            if (output.Stop()) System.out.println(String.format("%s stopped: OK", output.name));
            else System.out.println(String.format("%s stopped: ERROR", output.name));
        }

        if (System.getProperty("statfile.name") != null) {
            StatManager.getInstance().Stop();
        }
    }
}
