package com.solmero.snapdragon.glance.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/weather_upload_server.py (the weather API and upload stand-in, port 8089) as a
 * process for a test.
 */
public class StandInServer {

	private final Process process;

	private final File uploadDir;

	/**
	 * Start the server and wait until it listens. While another run holds the port, the start is
	 * tried again for up to a minute.
	 */
	public StandInServer() throws IOException, InterruptedException {
		uploadDir = Files.createTempDirectory("uploads").toFile();
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			Process p = new ProcessBuilder("python3", "stubs/weather_upload_server.py", "--upload-dir",
					uploadDir.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String line = new BufferedReader(new InputStreamReader(p.getInputStream(),
					StandardCharsets.UTF_8)).readLine();
			if (line != null && line.startsWith("listening")) {
				process = p;
				return;
			}
			p.waitFor();
			if (System.currentTimeMillis() > deadline) {
				throw new IOException("stand-in server did not start");
			}
			Thread.sleep(500);
		}
	}

	/**
	 * @return the JSON of each upload received, oldest first
	 */
	public List<JsonObject> uploads() throws IOException {
		File[] files = uploadDir.listFiles();
		Arrays.sort(files);
		List<JsonObject> uploads = new ArrayList<JsonObject>();
		for (File f : files) {
			uploads.add(JsonParser.parseString(new String(Files.readAllBytes(f.toPath()),
					StandardCharsets.UTF_8)).getAsJsonObject());
		}
		return uploads;
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
