/*
 * Runs an interactive console wizard that collects feed input and output definitions and saves
 * them as one JSON configuration file. process loops over getMainMenu, which prints what has been
 * collected so far and reads a command. Commands 1 and 2 read a type name and hand the shared
 * reader to the matching prompt method, and command 3 calls writeJsonConfig. Every prompt method
 * reads its fields through readString, formats them into a single JSON object string and appends
 * it to the list for its type in the inputs or outputs map. Both maps live on the instance and
 * keep growing while process runs, so each save writes every entry added up to that point.
 */
package com.ralnevan.adsb_hub.controllers;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * One instance holds one session's entries; only the colour codes are static, so two instances
 * collect separate configurations.
 */
public class ConfigController {

    /*
    HashMap structure:
    inputs (hashmap)
    H: type [adsb_exchange,avr,beast_tcp,feed_info,opensky,rtl_tcp,sbs_tcp,sbs3_tcp] - 8 inputs available currently
    V: (arraylist)
    V1: json string

    outputs (hashmap)
    H: type [bonjour,elasticsearch,gdl90,geoevent,kml,lametric,realtime,rest,smartwatch] - 9 outputs available currently
    V: (arraylist)
    V1: json string
     */
    HashMap<String,ArrayList<String>> inputs = new HashMap<>();
    /**
     * A type key is added only in the same step as its first entry, and nothing removes entries.
     * Every list present in either map therefore holds at least one string, and getMainMenu relies
     * on that when it prints a bare type name for a size of one.
     */
    HashMap<String,ArrayList<String>> outputs = new HashMap<>();
    /**
     * These escape sequences are written around each read when colour is on. Green is printed just
     * before the user types and reset right after the line is read, so only the typed answer shows
     * in green.
     */
    public static final String ANSI_RESET = "\u001B[0m";
    public static final String ANSI_GREEN = "\u001B[32m";
    /**
     * Set once by the constructor; readString checks it on every read.
     */
    Boolean ansiColor = false;

    public ConfigController(Boolean withAnsiColor) {
        ansiColor = withAnsiColor;
    }

    /**
     * Owns the System.in reader for the whole session and passes it to every prompt, so all
     * methods read from the same buffered stream. The loop ends when getMainMenu returns "0",
     * either because the user typed 0 or because the input ended at the menu.
     */
    public void process() {
        String choice = "";
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(System.in));

            // The menu is shown again after every command, including an unknown one, so the
            // summary of collected entries is refreshed each time.
            do {
                choice = getMainMenu(br);

                // Commands are compared as exact strings, so "1 " with a trailing space, or any
                // other text, matches no branch and the loop shows the menu again.
                if(choice.equals("1")) {
                    System.out.println("Enter input type [adsb_exchange|avr|beast_tcp|feed_info|opensky|rtl_tcp|sbs_tcp|sbs3_tcp]: ");
                    // An empty answer becomes "" and matches no type. No prompt method catches an
                    // end of input here, so the EOFException leaves the loop and reaches the catch
                    // at the bottom, which prints it and ends the session.
                    String result = readString(br,ANSI_GREEN,"");
                    // Type names must match exactly, in lower case. An unknown name adds nothing
                    // and falls back to the menu, while each known name calls one prompt method
                    // that reads the rest of that type's fields.
                    if(result.equals("adsb_exchange")) {
                        getInputAdsbExchange(br);
                    } else if (result.equals("beast_tcp")) {
                        getInputBeastTcp(br);
                    } else if (result.equals("feed_info")) {
                        getInputFeedInfo(br);
                    } else if (result.equals("opensky")) {
                        getInputOpenSky(br);
                    } else if (result.equals("rtl_tcp")) {
                        getInputRtlTcp(br);
                    } else if (result.equals("avr")) {
                        getInputAVRTcp(br);
                    }
                    else if (result.equals("sbs_tcp")) {
                        getInputSbsTcp(br);
                    }
                    else if (result.equals("sbs3_tcp")) {
                        getInputSbs3Tcp(br);
                    }
                }
                // Uses the same pattern as for inputs, but the chosen method appends to the
                // outputs map.
                if(choice.equals("2")) {
                    System.out.println("Enter output type [bonjour|elasticsearch|gdl90|geoevent|kml|lametric|realtime|rest|smartwatch]: ");
                    String result = readString(br,ANSI_GREEN,"");
                    if(result.equals("bonjour")) {
                        getOutputBonjour(br);
                    } else if (result.equals("elasticsearch")) {
                        getOutputElasticsearch(br);
                    } else if (result.equals("gdl90")) {
                        getOutputGdl90(br);
                    } else if (result.equals("geoevent")) {
                        getOutputGeoevent(br);
                    } else if (result.equals("kml")) {
                        getOutputKml(br);
                    } else if (result.equals("lametric")) {
                        getOutputLametric(br);
                    } else if (result.equals("realtime")) {
                        getOutputRealtime(br);
                    } else if (result.equals("rest")) {
                        getOutputRest(br);
                    } else if (result.equals("smartwatch")) {
                        getOutputSmartWatch(br);
                    }
                }

                // Write configuration to file
                if(choice.equals("3")) {
                    // Saving does not clear either map, so a later save rewrites the same entries
                    // plus any added since.
                    writeJsonConfig(br);
                }
            } while(!choice.equals("0"));
        } catch (IOException ex) {
            // Reached only by an IOException thrown directly in this method, such as the end of
            // input at a type prompt. The session then returns without saving.
            System.out.println(ex);
        }
    }

    /**
     * Prompts for each field in order and shows the default in brackets; pressing Enter takes that
     * default through readString. An end of input partway through is caught here and printed,
     * nothing is stored, and the next menu read normally hits the same end and exits.
     */
    private void getInputAdsbExchange(BufferedReader br) {
        try {
            System.out.println("New input> adsb_exchange");
            System.out.println("INFO> Pulls the traffic from adsbexchange.com");
            System.out.println("INFO> You have to run ADSBx feeder and request key from https://www.adsbexchange.com/contact/");
            System.out.println("host [https://adsbexchange.com/api]: ");
            String host = readString(br,ANSI_GREEN,"https://adsbexchange.com/api");
            System.out.println("key [abcdefgh]: ");
            String key = readString(br,ANSI_GREEN,"abcdefgh");
            System.out.println("latitude [40.58]: ");
            String latitude = readString(br,ANSI_GREEN,"40.58");
            System.out.println("longitude [-74.235]: ");
            String longitude = readString(br,ANSI_GREEN,"-74.235");
            System.out.println("radius, miles [200]: ");
            String radius = readString(br,ANSI_GREEN,"200");
            System.out.println("interval [10]: ");
            String interval = readString(br,ANSI_GREEN,"10");
            System.out.println("mlat_color [#FF0000]: ");
            String mlat_color = readString(br,ANSI_GREEN,"#FF0000");
            if(mlat_color.isEmpty()) {
                return; //don't save
            }

            // Creates the list for this type on first use. Later calls append to the same list, so
            // adding the same type twice gives two separate entries.
            if(!inputs.containsKey("adsb_exchange")) {
                inputs.put("adsb_exchange",new ArrayList<String>());
            }
            ArrayList<String> list = inputs.get("adsb_exchange");
            // Every value is placed inside quotes exactly as typed, so numbers such as radius and
            // interval end up as JSON strings; with the defaults that gives "radius":"200".
            list.add(String.format("{ \"type\":\"adsb_exchange\", \"name\":\"ADSBExchange feed\", \"host\":\"%s\", \"key\":\"%s\", \"latitude\":\"%s\", \"longitude\":\"%s\", \"radius\":\"%s\", \"interval\":\"%s\", \"mlat_color\":\"%s\" }",host,key,latitude,longitude,radius,interval,mlat_color));
        } catch(IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Reads one line and substitutes def when the line is empty. An empty answer therefore can
     * never be stored for a field whose default is not "". Only fields with a "" default, such as
     * bonjour host or elasticsearch user, can end up empty. The end of the input throws an
     * EOFException, which ends the wizard at the main menu.
     */
    private String readString(BufferedReader br,String color,String def) throws IOException {
        if(ansiColor) {
            System.out.print(color);
        }
        String result = br.readLine();
        if(ansiColor) {
            System.out.print(ANSI_RESET);
        }
        // readLine returns null only at the end of the stream. Turning that into an EOFException
        // lets getMainMenu handle it apart from other read errors.
        if(result == null) {
            throw new EOFException("End of input");
        }
        if(result.isEmpty()) {
            return def;
        } else {
            return result;
        }
    }

    /**
     * Builds the whole document in memory and writes it in one call, so a failure while reading
     * the file name leaves any existing file untouched.
     */
    private void writeJsonConfig(BufferedReader br) {
        try {
            System.out.println("Saving JSON configuration>");
            System.out.println("File name [config.json]: ");
            // Pressing Enter saves to config.json, a path relative to the working directory of the
            // process.
            String name = readString(br,ANSI_GREEN,"config.json");
            // Join all inputs and outputs before saving
            // Input
            StringBuilder sb = new StringBuilder();
            sb.append("{ \"input\" : [ ");
            // Counts the entries written so far across all types of one section, so a comma goes
            // before every entry except the first, whichever type list it comes from. For example,
            // one avr entry and two rtl_tcp entries produce three objects separated by exactly two
            // commas.
            int index = 0;
            // Key order comes from the HashMap, so types may appear in any order in the file;
            // entries of one type keep the order they were added in.
            Set<String> i = inputs.keySet();
            for(String s: i) {
                ArrayList<String> list = inputs.get(s);
                for(String x: list) {
                    if(index>0) {
                        sb.append(",");
                    }
                    sb.append(x);
                    index++;
                }
            }
            // With no inputs the section comes out as an empty array "[  ]", and with both maps
            // empty the file still holds a well-formed object with two empty arrays.
            sb.append(" ]");
            // Output
            sb.append(", \"output\" : [ ");
            // Reset so that the output section starts without a leading comma.
            index = 0;
            Set<String> o = outputs.keySet();
            for(String s: o) {
                ArrayList<String> list = outputs.get(s);
                for(String x: list) {
                    if(index>0) {
                        sb.append(",");
                    }
                    sb.append(x);
                    index++;
                }
            }
            sb.append(" ] }");
            // The false flag truncates an existing file of that name instead of appending.
            // Try-with-resources closes the writer even when the write fails, and the catch below
            // then prints that failure.
            try (FileWriter writer = new FileWriter(name,false)) {
                writer.write(sb.toString());
            }

            // Printed only when opening and writing both succeeded.
            System.out.println("File written successfully");
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Host and cacheInterval default to "", so pressing Enter stores an empty host and leaves
     * cacheInterval out altogether.
     */
    private void getOutputBonjour(BufferedReader br)  {
        try {
            System.out.println("New output> bonjour");
            System.out.println("INFO> Exposes air traffic to RealADSB iOS app");
            System.out.println("host []: ");
            String host = readString(br,ANSI_GREEN,"");
            System.out.println("port [4567]: ");
            String port = readString(br,ANSI_GREEN,"4567");
            System.out.println("cacheInterval []: ");
            String cacheInterval = readString(br,ANSI_GREEN,"");

            if(!outputs.containsKey("bonjour")) {
                outputs.put("bonjour",new ArrayList<String>());
            }
            ArrayList<String> list = outputs.get("bonjour");
            StringBuilder sb = new StringBuilder();
            // The port goes in without quotes, as a JSON number written exactly as typed. The
            // object is left open here so the optional field can still be appended before the
            // closing brace.
            sb.append(String.format("{ \"type\":\"bonjour\", \"name\":\"bonjour\", \"host\":\"%s\", \"port\":%s",host,port));
            // Example: an empty host, the default port and an empty cacheInterval give {
            // "type":"bonjour", "name":"bonjour", "host":"", "port":4567 }.
            if(!cacheInterval.isEmpty()) {
                sb.append(String.format(", \"cacheInterval\":\"%s\"",cacheInterval));
            }
            sb.append(" }");
            list.add(sb.toString());
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Reads seven fields. User and password default to "", and the user alone decides whether any
     * credentials are written.
     */
    private void getOutputElasticsearch(BufferedReader br)  {
        try {
            System.out.println("New output> elasticsearch");
            System.out.println("INFO> Dump air traffice to ElasticSearch cluster");
            System.out.println("protocol [http|https]: ");
            String protocol = readString(br,ANSI_GREEN,"http");
            System.out.println("host [192.168.0.10|abcdef.us-east-1.aws.found.io]: ");
            String host = readString(br,ANSI_GREEN,"192.168.0.10");
            System.out.println("port [9200|9243]: ");
            String port = readString(br,ANSI_GREEN,"9200");
            System.out.println("index [kmco]: ");
            String index = readString(br,ANSI_GREEN,"kmco");
            System.out.println("interval [30]: ");
            String interval = readString(br,ANSI_GREEN,"30");
            System.out.println("user []: ");
            String user = readString(br,ANSI_GREEN,"");
            System.out.println("password []: ");
            String password = readString(br,ANSI_GREEN,"");

            if(!outputs.containsKey("elasticsearch")) {
                outputs.put("elasticsearch",new ArrayList<String>());
            }
            ArrayList<String> list = outputs.get("elasticsearch");
            StringBuilder sb = new StringBuilder();
            // Port is unquoted, as in the other outputs, while interval stays a quoted string.
            sb.append(String.format("{ \"type\":\"elasticsearch\", \"name\":\"ES cluster\", \"protocol\":\"%s\", \"host\":\"%s\", \"port\":%s, \"index\":\"%s\", \"interval\":\"%s\"",protocol,host,port,index,interval));
            // Credentials are written only when a user was given. A user with an empty password
            // writes "password":"", and a password without a user is dropped.
            if(!user.isEmpty()) {
                sb.append(String.format(", \"user\":\"%s\", \"password\":\"%s\"",user,password));
            }
            sb.append(" }");
            list.add(sb.toString());
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Asks only for a host and a port. Both fall back to defaults on an empty answer, so this
     * entry can always be built.
     */
    private void getOutputGdl90(BufferedReader br)  {
        try {
            System.out.println("New output> gdl90");
            System.out.println("INFO> Exposes air traffice for GDL90 compatible devices such as EFB");
            System.out.println("host [10.0.1.48]: ");
            String host = readString(br,ANSI_GREEN,"10.0.1.48");
            System.out.println("port [4000]: ");
            String port = readString(br,ANSI_GREEN,"4000");

            if(!outputs.containsKey("gdl90")) {
                outputs.put("gdl90",new ArrayList<String>());
            }
            ArrayList<String> list = outputs.get("gdl90");
            list.add(String.format("{ \"type\":\"gdl90\", \"name\":\"GDL90 Interface\", \"host\":\"%s\", \"port\":%s }",host,port));
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Defines a cylinder by its centre, radius and altitude band, plus the command line to run.
     * All six values are kept as text.
     */
    private void getOutputGeoevent(BufferedReader br)  {
        try {
            System.out.println("New output> geoevent");
            System.out.println("INFO> Triggers certain console command when new aircraft detected in cylindrical volume");
            System.out.println("latitude [40.58]: ");
            String latitude = readString(br,ANSI_GREEN,"40.58");
            System.out.println("longitude [-74.235]: ");
            String longitude = readString(br,ANSI_GREEN,"-74.235");
            System.out.println("radius [0.5]: ");
            String radius = readString(br,ANSI_GREEN,"0.5");
            System.out.println("min_altitude [1200]: ");
            String min_altitude = readString(br,ANSI_GREEN,"1200");
            System.out.println("max_altitude [3000]: ");
            String max_altitude = readString(br,ANSI_GREEN,"3000");
            System.out.println("command [/bin/sh]: ");
            String command = readString(br,ANSI_GREEN,"/bin/sh");

            if(!outputs.containsKey("geoevent")) {
                outputs.put("geoevent",new ArrayList<String>());
            }
            ArrayList<String> list = outputs.get("geoevent");
            // Every value here is quoted, radius and altitudes included, for example
            // "min_altitude":"1200", unlike the unquoted port fields of other outputs.
            list.add(String.format("{ \"type\":\"geoevent\", \"name\":\"Geo Trigger\", \"latitude\":\"%s\", \"longitude\":\"%s\", \"radius\":\"%s\", \"min_altitude\":\"%s\", \"max_altitude\":\"%s\", \"command\":\"%s\" }",latitude,longitude,radius,min_altitude,max_altitude,command));
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Reads host, port and refresh interval; the port is written as a number and the interval as a
     * string.
     */
    private void getOutputKml(BufferedReader br)  {
        try {
            System.out.println("New output> kml");
            System.out.println("INFO> Exposes traffic to Google Earth computer application");
            System.out.println("host [10.0.1.48]: ");
            String host = readString(br,ANSI_GREEN,"10.0.1.48");
            System.out.println("port [7711]: ");
            String port = readString(br,ANSI_GREEN,"7711");
            System.out.println("interval, seconds [10]: ");
            String interval = readString(br,ANSI_GREEN,"10");

            if(!outputs.containsKey("kml")) {
                outputs.put("kml",new ArrayList<String>());
            }
            ArrayList<String> list = outputs.get("kml");
            list.add(String.format("{ \"type\":\"kml\", \"name\":\"Realtime KML Service\", \"host\":\"%s\", \"port\":%s, \"interval\":\"%s\" }",host,port,interval));
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    private void getOutputLametric(BufferedReader br)  {
        try {
            System.out.println("New output> lametric");
            System.out.println("INFO> Reports nearest aircraft to LaMetric smart clock");
            System.out.println("host [192.168.0.11]: ");
            String host = readString(br,ANSI_GREEN,"192.168.0.11");
            System.out.println("access_token []: ");
            // access_token is the only field here with an empty default, so pressing Enter stores
            // "access_token":"".
            String access_token = readString(br,ANSI_GREEN,"");
            System.out.println("latitude [40.692]: ");
            String latitude = readString(br,ANSI_GREEN,"40.692");
            System.out.println("longitude [-74.168]: ");
            String longitude = readString(br,ANSI_GREEN,"-74.168");

            if(!outputs.containsKey("lametric")) {
                outputs.put("lametric",new ArrayList<String>());
            }
            ArrayList<String> list = outputs.get("lametric");
            list.add(String.format("{ \"type\":\"lametric\", \"name\":\"LaMetric clock\", \"host\":\"%s\", \"access_token\":\"%s\", \"latitude\":\"%s\", \"longitude\":\"%s\" }",host,access_token,latitude,longitude));
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * realtime and rest read the same five fields. They differ only in their defaults for url and
     * interval and in the fixed type and name they write.
     */
    private void getOutputRealtime(BufferedReader br)  {
        try {
            System.out.println("New output> realtime");
            System.out.println("host [http://www.yourwebsite.com]: ");
            String host = readString(br,ANSI_GREEN,"http://www.yourwebsite.com");
            System.out.println("port [80]: ");
            String port = readString(br,ANSI_GREEN,"80");
            System.out.println("url [bin/realtime.php]: ");
            String url = readString(br,ANSI_GREEN,"bin/realtime.php");
            System.out.println("interval, seconds [15]: ");
            String interval = readString(br,ANSI_GREEN,"15");
            System.out.println("user_key [12345]: ");
            String user_key = readString(br,ANSI_GREEN,"12345");

            if(!outputs.containsKey("realtime")) {
                outputs.put("realtime",new ArrayList<String>());
            }
            ArrayList<String> list = outputs.get("realtime");
            // With defaults, port is written as an unquoted 80, and url "bin/realtime.php" is kept
            // as its own field apart from host.
            list.add(String.format("{ \"type\":\"realtime\", \"name\":\"Push snapshot to server\", \"host\":\"%s\", \"port\":%s, \"url\":\"%s\", \"interval\":\"%s\", \"user_key\":\"%s\" }",host,port,url,interval,user_key));
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Uses the same prompts as getOutputRealtime with different defaults: url bin/rest.php and
     * interval 30.
     */
    private void getOutputRest(BufferedReader br)  {
        try {
            System.out.println("New output> rest");
            System.out.println("host [http://www.yourwebsite.com]: ");
            String host = readString(br,ANSI_GREEN,"http://www.yourwebsite.com");
            System.out.println("port [80]: ");
            String port = readString(br,ANSI_GREEN,"80");
            System.out.println("url [bin/rest.php]: ");
            String url = readString(br,ANSI_GREEN,"bin/rest.php");
            System.out.println("interval, seconds [30]: ");
            String interval = readString(br,ANSI_GREEN,"30");
            System.out.println("user_key [12345]: ");
            String user_key = readString(br,ANSI_GREEN,"12345");

            if(!outputs.containsKey("rest")) {
                outputs.put("rest",new ArrayList<String>());
            }
            ArrayList<String> list = outputs.get("rest");
            list.add(String.format("{ \"type\":\"rest\", \"name\":\"Push all data to server\", \"host\":\"%s\", \"port\":%s, \"url\":\"%s\", \"interval\":\"%s\", \"user_key\":\"%s\" }",host,port,url,interval,user_key));
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Asks for a port alone, and no host field is written for this output.
     */
    private void getOutputSmartWatch(BufferedReader br)  {
        try {
            System.out.println("New output> smartwatch");
            System.out.println("INFO> Exposes traffic to Apple Watch");
            System.out.println("port [5567]: ");
            String port = readString(br,ANSI_GREEN,"5567");

            if(!outputs.containsKey("smartwatch")) {
                outputs.put("smartwatch",new ArrayList<String>());
            }
            ArrayList<String> list = outputs.get("smartwatch");
            // With the default the entry is { "type":"smartwatch", "name":"Endpoint for smart
            // watches", "port":5567 }.
            list.add(String.format("{ \"type\":\"smartwatch\", \"name\":\"Endpoint for smart watches\", \"port\":%s }",port));
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * The port prompt offers two values, but an empty answer takes only the first, 30005.
     */
    private void getInputBeastTcp(BufferedReader br) {
        try {
            System.out.println("New input> beast_tcp");
            System.out.println("INFO> Reads data in Beast format, can come from rtl1090/dump1090");
            System.out.println("host [127.0.0.1]: ");
            String host = readString(br,ANSI_GREEN,"127.0.0.1");
            System.out.println("port [30005|31001]: ");
            String port = readString(br,ANSI_GREEN,"30005");

            if(!inputs.containsKey("beast_tcp")) {
                inputs.put("beast_tcp",new ArrayList<String>());
            }
            ArrayList<String> list = inputs.get("beast_tcp");
            // The name is fixed to "dump1090" for every beast_tcp entry, so two entries of this
            // type differ only in host and port.
            list.add(String.format("{ \"type\":\"beast_tcp\", \"name\":\"dump1090\", \"host\":\"%s\", \"port\":%s }",host,port));
        } catch(IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Reads a single file path and stores it as typed, without checking here that the file exists.
     */
    private void getInputFeedInfo(BufferedReader br) {
        try {
            System.out.println("New input> feed_info");
            System.out.println("INFO> Additional information about feed that is accessible in RealADSB iOS app");
            System.out.println("path [/home/pi/realadsb/feedInfo.txt]: ");
            String path = readString(br,ANSI_GREEN,"/home/pi/realadsb/feedInfo.txt");

            if(!inputs.containsKey("feed_info")) {
                inputs.put("feed_info",new ArrayList<String>());
            }
            ArrayList<String> list = inputs.get("feed_info");
            list.add(String.format("{ \"type\":\"feed_info\", \"name\":\"Feed Information\", \"path\":\"%s\" }",path));
        } catch(IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Takes the same fields as adsb_exchange except the key and ends with the same mlat_color
     * check before anything is stored.
     */
    private void getInputOpenSky(BufferedReader br) {
        try {
            System.out.println("New input> opensky");
            System.out.println("INFO> Getting feed from OpenSky API");
            System.out.println("host [https://opensky-network.org/api]: ");
            String host = readString(br,ANSI_GREEN,"https://opensky-network.org/api");
            System.out.println("latitude [40.58]: ");
            String latitude = readString(br,ANSI_GREEN,"40.58");
            System.out.println("longitude [-74.235]: ");
            String longitude = readString(br,ANSI_GREEN,"-74.235");
            System.out.println("radius, miles [200]: ");
            String radius = readString(br,ANSI_GREEN,"200");
            System.out.println("interval, seconds [10]: ");
            String interval = readString(br,ANSI_GREEN,"10");
            System.out.println("mlat_color [#FF0000]: ");
            String mlat_color = readString(br,ANSI_GREEN,"#FF0000");
            if(mlat_color.isEmpty()) {
                return; // don't save
            }

            if(!inputs.containsKey("opensky")) {
                inputs.put("opensky",new ArrayList<String>());
            }
            ArrayList<String> list = inputs.get("opensky");
            // Stores six quoted values; with defaults these include "radius":"200" and
            // "interval":"10".
            list.add(String.format("{ \"type\":\"opensky\", \"name\":\"OpenSky feed\", \"host\":\"%s\", \"latitude\":\"%s\", \"longitude\":\"%s\", \"radius\":\"%s\", \"interval\":\"%s\", \"mlat_color\":\"%s\" }",host,latitude,longitude,radius,interval,mlat_color));
        } catch(IOException ex) {
            System.out.println(ex);
        }
    }

    private void getInputRtlTcp(BufferedReader br) {
        try {
            System.out.println("New input> rtl_tcp");
            System.out.println("INFO> Reads I/Q feed provided by rtl_tcp");
            System.out.println("host [127.0.0.1]: ");
            String host = readString(br,ANSI_GREEN,"127.0.0.1");
            System.out.println("port [1234]: ");
            String port = readString(br,ANSI_GREEN,"1234");

            if(!inputs.containsKey("rtl_tcp")) {
                inputs.put("rtl_tcp",new ArrayList<String>());
            }
            ArrayList<String> list = inputs.get("rtl_tcp");
            list.add(String.format("{ \"type\":\"rtl_tcp\", \"name\":\"rtl_tcp\", \"host\":\"%s\", \"port\":%s }",host,port));
        } catch(IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Reads host and port only, and an empty answer for port stores 30001.
     */
    private void getInputAVRTcp(BufferedReader br) {
        try {
            System.out.println("New input> avr");
            System.out.println("INFO> Reads AVR format provided by dump1090 on port 30002");
            System.out.println("host [127.0.0.1]: ");
            String host = readString(br,ANSI_GREEN,"127.0.0.1");
            System.out.println("port [30001]: ");
            String port = readString(br,ANSI_GREEN,"30001");

            if(!inputs.containsKey("avr")) {
                inputs.put("avr",new ArrayList<String>());
            }
            ArrayList<String> list = inputs.get("avr");
            list.add(String.format("{ \"type\":\"avr\", \"name\":\"avr\", \"host\":\"%s\", \"port\":%s }",host,port));
        } catch(IOException ex) {
            System.out.println(ex);
        }
    }

    private void getInputSbsTcp(BufferedReader br) {
        try {
            System.out.println("New input> sbs_tcp");
            System.out.println("INFO> Reads basestation binary format");
            System.out.println("host [127.0.0.1]: ");
            String host = readString(br,ANSI_GREEN,"127.0.0.1");
            System.out.println("port [10001]: ");
            String port = readString(br,ANSI_GREEN,"10001");

            if(!inputs.containsKey("sbs_tcp")) {
                inputs.put("sbs_tcp",new ArrayList<String>());
            }
            ArrayList<String> list = inputs.get("sbs_tcp");
            list.add(String.format("{ \"type\":\"sbs_tcp\", \"name\":\"sbs_tcp\", \"host\":\"%s\", \"port\":%s }",host,port));
        } catch(IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Adds a third field, color, after host and port. An empty answer for port takes 30003, the
     * first of the two values offered.
     */
    private void getInputSbs3Tcp(BufferedReader br) {
        try {
            System.out.println("New input> sbs3_tcp");
            System.out.println("INFO> Reads ext_basestation text format usually associated with MLAT data");
            System.out.println("host [127.0.0.1]: ");
            String host = readString(br,ANSI_GREEN,"127.0.0.1");
            System.out.println("port [30003|30106]: ");
            String port = readString(br,ANSI_GREEN,"30003");
            System.out.println("color [#FF0000]: ");
            String color = readString(br,ANSI_GREEN,"#FF0000");

            if(!inputs.containsKey("sbs3_tcp")) {
                inputs.put("sbs3_tcp",new ArrayList<String>());
            }
            ArrayList<String> list = inputs.get("sbs3_tcp");
            // The colour is stored under the key color, not mlat_color as in the adsb_exchange and
            // opensky entries.
            list.add(String.format("{ \"type\":\"sbs3_tcp\", \"name\":\"sbs3_tcp\", \"host\":\"%s\", \"port\":%s, \"color\":\"%s\" }",host,port,color));
        } catch(IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Prints a one-line summary of inputs and one of outputs, then reads the command. End of input
     * here is turned into "0" so that process stops instead of asking again on a stream that has
     * nothing more to give.
     */
    public String getMainMenu(BufferedReader br) {
        String result = "";
        try {
            System.out.println("----- MAIN MENU -----");
            Set<String> keys = inputs.keySet();
            if(keys.size()>0) {
                ArrayList<String> iList = new ArrayList<>();
                for(String x: keys) {
                    int size = inputs.get(x).size();
                    // Types with more than one entry show their count. For example, two beast_tcp
                    // entries and one avr entry print "Inputs> beast_tcp (2),avr" in map order,
                    // while a single entry shows the bare name.
                    if(size>1) {
                        iList.add(String.format("%s (%d)",x,size));
                    } else {
                        iList.add(x);
                    }
                }
                System.out.println(String.format("Inputs> %s",String.join(",",iList)));
            } else {
                System.out.println("Inputs> NONE");
            }

            // Gives the same summary for outputs; names follow the map's order, which may differ
            // from the order in which they were added.
            Set<String> keys2 = outputs.keySet();
            if(keys2.size()>0) {
                ArrayList<String> oList = new ArrayList<>();
                for(String x: keys2) {
                    int size = outputs.get(x).size();
                    if(size>1) {
                        oList.add(String.format("%s (%d)",x,size));
                    } else {
                        oList.add(x);
                    }
                }
                System.out.println(String.format("Outputs> %s",String.join(",",oList)));
            } else {
                System.out.println("Outputs> NONE");
            }

            System.out.println("");
            System.out.println("Enter command [1 - add input, 2 - add output, 3 - save JSON configuration, 0 - exit]: ");
            // An empty answer stays "", which matches no command in process.
            result = readString(br,ANSI_GREEN,"");
        } catch(EOFException ex) {
            // This catch must come before the general IOException catch because EOFException is
            // its subclass. Listing it first lets end of input end the session without printing an
            // error.
            result = "0";
        } catch(IOException ex) {
            System.out.println(ex);
        }

        // Still "" if reading failed. process treats that like an unknown command and keeps
        // looping rather than exiting; at the end of the input it exits.
        return result;
    }
}
