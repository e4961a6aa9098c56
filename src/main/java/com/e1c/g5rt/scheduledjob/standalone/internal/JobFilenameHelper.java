/*
 * Turns a job key into a file name and back. The key is wrapped in JSON as {"key": ...}, encoded
 * as UTF-8 and then as Base64.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

final class JobFilenameHelper {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JobFilenameHelper() {
	}

	static String fileNameForJobKey(String key) {
		Holder holder = new Holder(key);
		try {
			String str = MAPPER.writeValueAsString(holder);
			// Jackson escapes the key inside the JSON, so any key text survives the round trip
			// through Base64.
			return ByteString.copyFromUtf8(str).toBase64String();
		} catch (JsonProcessingException e) {
			// Jackson's JsonProcessingException is an IOException, so it is rethrown unchecked.
			throw new UncheckedIOException(e);
		}

	}

	@Nullable
	static String jobKeyFromFileName(String fileName) {
		try {
			ByteString bytes = ByteString.copyFromBase64String(fileName);
			String key = bytes.toStringUtf8();
			@Nullable Holder holder = MAPPER.readValue(key, Holder.class);
			// Falls back to the file name itself when the text decodes to JSON null or lacks
			// "key". Any decoding failure does the same, so names not made by fileNameForJobKey
			// are used as keys.
			return holder == null ? fileName : holder.key == null ? fileName : holder.key;
		} catch (Exception e) {
			return fileName;
		}

	}

	private static class Holder {
		@JsonProperty("key")
		@SuppressWarnings("nullness:initialization.field.uninitialized")
		private final String key;

		/**
		 * The creator constructor lets Jackson set the final field.
		 */
		@JsonCreator
		Holder(@JsonProperty("key") String key) {
			this.key = key;
		}
	}
}
