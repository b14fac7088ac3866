/*
 * Collects named counters and timing samples in concurrent maps and periodically writes them as a
 * sorted text report to a file. It is a singleton TimerTask: Start creates fresh maps and
 * schedules the instance on its own Timer, run writes the report on the timer thread, and Stop
 * cancels the timer and writes one final report. Before Start the maps are null, so Increment
 * returns 0 and Add records nothing. Start can succeed only once, because a TimerTask can be
 * scheduled a single time.
 */
package com.ralnevan.adsb_hub;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class StatManager extends TimerTask {
    /**
     * Created eagerly when the class loads; callers reach it through getInstance.
     */
    private static final StatManager instance = new StatManager();

    protected StatManager() {
    }

    public static StatManager getInstance() {
        return instance;
    }

    private Timer timer = null;
    private String name = null;
    /**
     * Its lock is held by Increment and by WriteFile, which then takes the min, max and avg locks
     * in that order.
     */
    private ConcurrentMap<String, Long> counterMap = null;
    private ConcurrentMap<String, Long> minMap = null;
    private ConcurrentMap<String, Long> maxMap = null;
    private ConcurrentMap<String, Double> avgMap = null;

    private Date started = null;

    /**
     * Discards any earlier data. Delay and period are both seconds*1000 ms, so with 60 the first
     * report is written after 60000 ms and then every 60000 ms.
     */
    public boolean Start(String name, int seconds) {

        started = new Date();
        this.name = name;
        counterMap = new ConcurrentHashMap<String, Long>();
        minMap = new ConcurrentHashMap<String, Long>();
        maxMap = new ConcurrentHashMap<String, Long>();
        avgMap = new ConcurrentHashMap<String, Double>();

        timer = new Timer();
        // Timer.schedule throws IllegalStateException if this task was ever scheduled before, so a
        // second Start fails here.
        timer.schedule(this, seconds*1000, seconds*1000);

        System.out.println(String.format("Starting stat reporting to %s every %d seconds", name, seconds));

        return true;
    }

    /**
     * Writes a report only if the timer was running. The maps stay in place afterwards, so
     * counting continues, but nothing more is written.
     */
    public boolean Stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;

            WriteFile();
        }
        return true;
    }

    /**
     * Returns the new count under name, with the first call returning 1, or 0 if Start has not
     * run. The counterMap lock makes the read, add and put happen as one step.
     */
    public long Increment(String name) {
        long result = 0;

        if (counterMap != null) {
            synchronized (counterMap) {
                counterMap.putIfAbsent(name, 0L);
                result = counterMap.get((name)) + 1;
                counterMap.put(name, result);
            }
        }

        return result;
    }

    /**
     * Counts a sample under name and folds time into its min, max and running mean. The counter
     * and the timing stats share the same name. Calls run one at a time, so each sample is folded
     * into the mean with its own count.
     */
    public synchronized long Add(String name, long time) {
        long result = Increment(name);

        // A result of 0 means Start has not created the maps yet.
        if (result > 0) {
            // MIN
            synchronized (minMap) {
                // Seeded with Long.MAX_VALUE so the first sample always becomes the minimum.
                minMap.putIfAbsent(name, Long.MAX_VALUE);
                if (minMap.get(name) > time) {
                    minMap.put(name, time);
                }
            }
            // MAX
            synchronized (maxMap) {
                maxMap.putIfAbsent(name, Long.MIN_VALUE);
                if (maxMap.get(name) < time) {
                    maxMap.put(name, time);
                }
            }
            // AVG
            synchronized (avgMap) {
                avgMap.putIfAbsent(name, 0.0);
                // Updates the running mean from the old mean and the new count: an average of 10
                // over 2 samples plus a time of 16 gives (2*10+16)/3 = 12.
                Double newAvg = ((result-1) * avgMap.get(name) + time) / result;
                avgMap.put(name, newAvg);
            }
        }

        return result;
    }

    @Override
    public void run() {
        WriteFile();
    }

    /**
     * Builds the whole report while holding the counterMap lock, so Increment waits until the text
     * is built, then rewrites the file from scratch. Lines end in CRLF, and keys are sorted so the
     * order is stable between reports.
     */
    private void WriteFile() {
        System.out.println("Dumping stats to " + name);
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("Started: %s\r\n", started.toString()));
        sb.append(String.format("Updated: %s\r\n", new Date().toString()));

        synchronized (counterMap) {
            List<String> keys = new ArrayList<String>(counterMap.keySet());
            Collections.sort(keys);

            for (String key: keys) {
                Long count = counterMap.get(key);
                long min = 0;
                long max = 0;
                double avg = 0;

                synchronized (minMap) {
                    if (minMap.containsKey(key))
                        min = minMap.get(key);
                }
                synchronized (maxMap) {
                    if (maxMap.containsKey(key))
                        max = maxMap.get(key);
                }
                synchronized (avgMap) {
                    if (avgMap.containsKey(key))
                        avg = avgMap.get(key);
                }

                // A key updated only by Increment has no min, max or avg entries and prints as a
                // plain count; a timed key whose every sample was 0 also prints this way.
                if (min == 0 && max == 0 && avg == 0) {
                    // print simple counter
                    sb.append(String.format("%s: %d\r\n", key, count));
                } else {
                    // The timing line shows min, max and mean but not the sample count.
                    sb.append(String.format("%s: MIN=%d MAX=%d AVG=%f\r\n", key, min, max, avg));
                }
            }
        }

        try {
            // PrintWriter(String) creates or truncates the file; if it can't be opened, only the
            // message is printed and this round's report is lost.
            PrintWriter out = new PrintWriter(name);
            out.println(sb.toString());
            out.close();
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
        }
    }
}
