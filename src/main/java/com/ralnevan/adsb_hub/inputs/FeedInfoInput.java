/*
 * Turns a text file named by the "path" parameter into a JSON list of text/url entries and
 * publishes it to the airplane controller. It then republishes whenever that file is created,
 * modified or deleted. Start loads the file once, registers a WatchService on the file's parent
 * folder and starts a worker that polls it every 100 ms. Matching events are passed to ReloadFile.
 * Stop sets the flag, joins the worker and then closes the watch service. No binary processor is
 * used.
 */
package com.ralnevan.adsb_hub.inputs;

import com.ralnevan.adsb_hub.Main;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;
import com.ralnevan.adsb_hub.interfaces.IInput;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FeedInfoInput extends IInput {

	public final static String TYPE = "feed_info";

	private WatchService watchService = null;
	private IAirplaneController controller;
	private Thread worker;
	private boolean stop;

	public FeedInfoInput(IAirplaneController controller)	{
		type = TYPE;
		this.controller = controller;
	}

	@Override
	public boolean setBinaryProcessor(IBinaryProcessor processor) {
		return true;
	}

	/**
	 * Each line is split on "|||" into a trimmed text and optional url, so "Home ||| x" gives text
	 * "Home" and url "x", and extra segments are ignored. Two fixed source entries always follow.
	 * When isDeleted is true, an empty array is published, clearing the feed info.
	 */
	private void ReloadFile(Boolean isDeleted)
	{
		JSONArray array = new JSONArray();
		if(!isDeleted)
		{
			String path = params.get("path");
			if(path != null && !path.isEmpty())
			{
				try {
					// Read errors are only printed, so a missing or unreadable file still yields
					// the placeholder entry below.
					List<String> lines = Files.readAllLines(Paths.get(params.get("path")), Charset.forName("UTF-8"));
					for (String line : lines) {
						// A blank line still produces an entry with empty text, since split
						// returns one empty element.
						String[] items = line.split("\\|\\|\\|");
						JSONObject obj = new JSONObject();
						obj.put("text", items[0].trim());
						if(items.length > 1)
							obj.put("url", items[1].trim());
						array.add(obj);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(array.isEmpty())
			{
				JSONObject obj = new JSONObject();
				obj.put("text", "Feed Information");
				array.add(obj);
			}

			JSONObject obj = new JSONObject();
			obj.put("text", "Source");
			array.add(obj);
					
			obj = new JSONObject();
			obj.put("text", String.format("%s (%s)", Main.versionString, Main.versionDate));
			obj.put("url", "http://www.flightfeed.example");
			array.add(obj);
		}
		
		// Called from both the starting thread and the watcher thread.
		controller.setFeedInfo(array);
	}

	@Override
	public boolean Start() {
		final boolean result = true;
		
		// Publishes even when no path is set, so the controller always receives the placeholder
		// and source entries.
		ReloadFile(false);
		
		final String path = params.get("path");
		if(path != null && !path.isEmpty())
		{
			final Path originalPath;
			try{
				originalPath = Paths.get(path);
				// The folder is watched because a WatchService registers directories;
				// toAbsolutePath gives a bare file name like "feed.txt" a non-null parent.
				Path folderPath = originalPath.toAbsolutePath().getParent();
				
				watchService = folderPath.getFileSystem().newWatchService();
				folderPath.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
			}
			catch(Exception ex)
			{
				watchService = null;
				ex.printStackTrace();
				// The initial list has already been published, so only live reloading is lost.
				return false;
			}
			
			stop = false;
			worker = new Thread(){
				public void run(){
					try{
						while (!stop) {
							// poll() does not block, so the stop flag is rechecked at least every
							// 100 ms.
							WatchKey key = watchService.poll();
							if (key != null) {
								WatchEvent.Kind<?> kind;
								for (WatchEvent<?> watchEvent : key.pollEvents()) {
									kind = watchEvent.kind();
									// Overflow means events were dropped; no reload happens for
									// it.
									if (StandardWatchEventKinds.OVERFLOW == kind) {
										Thread.yield();
										continue;
									} else if (StandardWatchEventKinds.ENTRY_CREATE == kind) {
										Path p = (Path) watchEvent.context();
										// Event contexts are names relative to the watched folder,
										// so other files in the same folder are ignored.
										if(p.endsWith(originalPath.getFileName().toString()))
											ReloadFile(false);
									}
									if (StandardWatchEventKinds.ENTRY_DELETE == kind) {
										Path p = (Path) watchEvent.context();
										if(p.endsWith(originalPath.getFileName().toString()))
											ReloadFile(true);
									}
									if (StandardWatchEventKinds.ENTRY_MODIFY == kind) {
										Path p = (Path) watchEvent.context();
										if(p.endsWith(originalPath.getFileName().toString()))
											ReloadFile(false);
									}
								}
								// Without reset the key stops delivering events and later changes
								// would go unnoticed.
								key.reset();
							}
							else
								Thread.sleep(100);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					System.out.println(String.format("[STOP] Thread for %s has been finished", type));
				}
			};
	
			worker.start();
		}
		// Also returns true when no path is configured and no watcher thread exists.
		return result;
	}

	@Override
	public boolean Stop() {
		boolean result = true;
		
		if(worker != null)
		{
			if(worker.isAlive())
			{
				stop = true;
				try {
					worker.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			worker = null;
		}
		
		// Closed only after the join so the worker is not polling a closed service.
		if(watchService != null)
		{
			try {
				watchService.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return result;
	}
}
