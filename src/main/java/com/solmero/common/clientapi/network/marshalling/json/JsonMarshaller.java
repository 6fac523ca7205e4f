package com.solmero.common.clientapi.network.marshalling.json;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes message beans as JSON, with Gson and the beans' field names as keys.
 */
public class JsonMarshaller {

	private final Gson gson = new Gson();

	/**
	 * Write the JSON of a resource to a writer, which is left open.
	 *
	 * @param resource - bean to write
	 * @param writer - destination
	 * @throws IOException if writing fails
	 */
	public void writeResourceToString(Object resource, Writer writer) throws IOException {
		try {
			gson.toJson(resource, writer);
		}
		catch (JsonIOException e) {
			throw new IOException(e);
		}
	}
}
