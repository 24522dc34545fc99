/*
 * Uploads files to an FTP server over plain FTP or implicit-TLS FTPS, chosen by the mode field
 * (FTPS by default) and sent to the configured port. sendFile wraps one local file under a random
 * UUID name and passes the connection's host and credentials, with the upload configuration's
 * batch type as remote folder, to sendFTPFiles, which dispatches on mode. Both transfer methods
 * connect, check each server reply, log in, switch to passive binary mode, change folder, store
 * the files in list order and disconnect in a finally block. Both status queries return null.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.upload.DirectoryUploadApp;
import com.ralnolin.local.upload.om.UploadConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.http.client.HttpClient;

public class FTPSender implements Sender {

	public enum Mode {
		ftp, ftps
	}

	private static Log log = LogFactory.getLog(DirectoryUploadApp.class);
	/**
	 * Used as set for both modes; callers set it to match the server.
	 */
	private int port = 22;
	private Mode mode = Mode.ftps;

	public String getStatus(String batchId) {
		return null;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Pairs a local file with the name it gets on the server.
	 */
	protected class FtpSendFile {

		public File localFile;
		public String destinationFileName;

		public FtpSendFile(File localFile, String destinationFileName) {
			this.localFile = localFile;
			this.destinationFileName = destinationFileName;
		}
	}

	@Override
	public String sendFile(HttpClient client, File localFile, ConnectionConfiguration connectionConfiguration, UploadConfiguration uploadConfiguration) throws LocalServiceException {

		// A random UUID as remote name gives repeated uploads of the same local file distinct
		// remote names; the name has no extension. The method returns null, as no batch id is
		// produced.
		FtpSendFile ftpSendFile = new FtpSendFile(localFile, UUID.randomUUID().toString());
		List<FtpSendFile> ftpSendFiles = new ArrayList<FTPSender.FtpSendFile>();
		ftpSendFiles.add(ftpSendFile);

		sendFTPFiles(ftpSendFiles, connectionConfiguration.getUser(), connectionConfiguration.getPassword(), connectionConfiguration.getHost(), uploadConfiguration.getBatchType());

		return null;
	}

	/**
	 * Any mode other than ftp, including the default, takes the FTPS path.
	 */
	public void sendFTPFiles(List<FtpSendFile> files, String user, String passWord, String host, String destination) throws LocalServiceException {

		if (mode == Mode.ftp) {
			sendFileWithFTP(files, user, passWord, host, destination);
		} else {
			sendFileWithFTPS(files, user, passWord, host, destination);
		}
	}

	@Override
	public String getStatus(HttpClient client, String batchID, ConnectionConfiguration connectionConfiguration, UploadConfiguration uploadConfiguration) throws LocalServiceException {
		return null;
	}

	private void sendFileWithFTP(List<FtpSendFile> files, String user, String passWord, String host, String destination) throws LocalServiceException {

		FTPClient ftp = new FTPClient();

		InputStream inputStream = null;

		try {
			ftp.connect(host, port);

			// FTP SETUP
			int reply = ftp.getReplyCode();

			// The greeting reply is checked so a refusing server is caught before login.
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new LocalServiceException("Failed to login to 21 Grams FTP server. Ftp reply: " + ftp.getReplyString());
			}

			if (!ftp.login(user, passWord)) {
				ftp.disconnect();
				throw new LocalServiceException("Failed to login to 21 Grams FTP server. Ftp reply: " + ftp.getReplyString());
			}

			// Use passive mode
			ftp.enterLocalPassiveMode();

			// Binary type keeps zip and PDF bytes unchanged; ASCII type could rewrite line
			// endings.
			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
				ftp.disconnect();
				throw new LocalServiceException("Failed to login to set FTP file type to binary. Ftp reply: " + ftp.getReplyString());
			}

			// A null or empty destination leaves files in the login folder.
			if (destination != null && destination.length() > 0 && !ftp.changeWorkingDirectory(destination)) {
				ftp.disconnect();
				throw new LocalServiceException("Failed to change directory to " + destination + " on FTP server. Ftp reply: " + ftp.getReplyString());
			}

			// A failed store stops the loop, so later files are not sent while files already
			// stored stay on the server.
			for (FtpSendFile file : files) {
				inputStream = new FileInputStream(file.localFile);

				log.info("Sending file" + file.localFile.getName());

				if (!ftp.storeFile(file.destinationFileName, inputStream)) {
					String ret = ftp.getReplyString();
					ftp.disconnect();
					throw new LocalServiceException("Failed to upload file to FTP Server. Ftp reply: " + ret);
				}
				// Closed per file so only one local file is open at a time; the finally block
				// closes the last one again, which a FileInputStream ignores.
				inputStream.close();
			}
		} catch (SocketException e) {
			throw new LocalServiceException("Socket error in FTP communciation", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new LocalServiceException("I/O error in FTP communciation", e);
		} finally {

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					throw new LocalServiceException("Failed to close input stream after uploading file", e1);
				}
			}

			// Disconnect runs on success and on failure; an exception thrown from this finally
			// block takes the place of any exception already leaving the try block.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
					f.printStackTrace();
					throw new LocalServiceException("failed to disconnect from FTP server", f);
				}
			}
		}
	}

	private void sendFileWithFTPS(List<FtpSendFile> files, String user, String passWord, String host, String destination) throws LocalServiceException {

		FTPSClient ftp = null;

		InputStream inputStream = null;

		try {
			// FTP CONNECT (implicit TLS)
			ftp = new FTPSClient(true);
			ftp.connect(host, port);

			// FTP SETUP
			int reply = ftp.getReplyCode();

			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new LocalServiceException("Failed to login to FTP server. Ftp reply: " + ftp.getReplyString());
			}

			if (!ftp.login(user, passWord)) {
				ftp.disconnect();
				throw new LocalServiceException("Failed to login to FTPS server. Ftp reply: " + ftp.getReplyString());
			}

			// set protection buffer size
			ftp.execPBSZ(0);
			// PBSZ 0 is sent before PROT; a negative reply to either aborts before any data is
			// sent.
			reply = ftp.getReplyCode();

			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new LocalServiceException("Failed to login to FTPS server. Ftp reply: " + ftp.getReplyString());
			}

			// set data channel protection to private
			ftp.execPROT("P");
			reply = ftp.getReplyCode();

			// With PROT P the data connections used by storeFile are encrypted as well as the
			// control connection.
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new LocalServiceException("Failed to login to FTPS server. Ftp reply: " + ftp.getReplyString());
			}

			// Use passive mode
			ftp.enterLocalPassiveMode();

			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
				ftp.disconnect();
				throw new LocalServiceException("Failed to login to set FTP file type to binary. Ftp reply: " + ftp.getReplyString());
			}

			if (destination != null && destination.length() > 0 && !ftp.changeWorkingDirectory(destination)) {
				ftp.disconnect();
				throw new LocalServiceException("Failed to change directory to " + destination + " on FTPS server. Ftp reply: " + ftp.getReplyString());
			}

			for (FtpSendFile file : files) {
				inputStream = new FileInputStream(file.localFile);

				if (!ftp.storeFile(file.destinationFileName, inputStream)) {
					String ret = ftp.getReplyString();
					ftp.disconnect();
					throw new LocalServiceException("Failed to upload file to FTPS Server. Ftp reply: " + ret);
				}
				inputStream.close();
			}

		} catch (SSLException e) {
			// SSL and missing-algorithm failures get their own messages; other socket and I/O
			// errors are wrapped as in the plain FTP path.
			throw new LocalServiceException("SSL exception in FTPS communication", e);
		} catch (NoSuchAlgorithmException e) {
			throw new LocalServiceException("No such algorithm exception in FTPS communication", e);
		} catch (SocketException e) {
			throw new LocalServiceException("Socket error in FTPS communciation", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new LocalServiceException("I/O error in FTPS communciation", e);
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e1) {
				throw new LocalServiceException("I/O error when closing file input stream", e1);
			}

			if (ftp != null && ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
					f.printStackTrace();
					throw new LocalServiceException("failed to disconnect from FTPS server", f);
				}
			}
		}
	}
}
