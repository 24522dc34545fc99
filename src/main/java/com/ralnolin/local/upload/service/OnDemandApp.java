/*
 * Splits a text index file named by the first argument into numbered chunk files, starting a new
 * chunk each time 2000 lines beginning with GROUP_FILENAME have been counted. Lines are read and
 * written as ISO-8859-15, empty lines are dropped, and each kept line is written with a CRLF
 * ending. I/O errors are printed, not thrown.
 */
package com.ralnolin.local.upload.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class OnDemandApp {

	public static void main(String[] args) {

		InputStreamReader reader = null;
		BufferedReader buffered = null;
		Writer writer = null;

		try {
			InputStream inputStream = new FileInputStream(args[0]);
			reader = new InputStreamReader(inputStream, Charset.forName("ISO-8859-15"));
			buffered = new BufferedReader(reader);

			String line = null;
			boolean firstDocumentFound = false;
			String invoiceDate = null;
			String customerName = null;
			String customerNumber = null;
			String documentType = null;
			String invoiceNumber = null;
			long offset = 0;
			long length = 0;
			int chunkCount = 1;
			int documentCount = 0;
			int totalNumber = 0;

			File inputFile = new File(args[0]);
			String fileName = inputFile.getAbsolutePath().substring(0, inputFile.getAbsolutePath().lastIndexOf('.')) + chunkCount + ".ind";
			// Chunks are named after the full input path, so idx.txt gives idx.txt_1.ind,
			// idx.txt_2.ind and so on in the input's folder.
			File currentOutput = new File(inputFile.getAbsolutePath() + "_" + chunkCount + ".ind");
			OutputStream currentStream = new FileOutputStream(currentOutput);
			writer = new OutputStreamWriter(currentStream, "ISO-8859-15");

			// Split the index file into chunk files of 2000 documents each
			do {
				line = buffered.readLine();

				// readLine gives null at end of input, which isNotEmpty rejects, and the loop
				// condition then ends the loop.
				if (StringUtils.isNotEmpty(line)) {
					if (line.startsWith("GROUP_FILENAME")) {
						totalNumber++;

						// The line that brings the count to 2000 opens the next chunk before it is
						// written, so it becomes that chunk's first line.
						if (++documentCount == 2000) {
							chunkCount++;
							documentCount = 0;
							writer.close();
							currentStream.close();
							currentOutput = new File(inputFile.getAbsolutePath() + "_" + chunkCount + ".ind");
							currentStream = new FileOutputStream(currentOutput);
							writer = new OutputStreamWriter(currentStream, "ISO-8859-15");
						}
					}

					writer.write((line + "\r\n"));
				}
			} while (line != null);

			writer.close();
			currentStream.close();
		} catch (IOException e) {
			System.out.println("Failed to split index file " + args[0] + ": " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(buffered);
			IOUtils.closeQuietly(writer);
		}
	}
}
