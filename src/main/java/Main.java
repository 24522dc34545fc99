import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.io.XMLWriter;

public class Main {

	public static void main(String[] args) {

		try {

			// The removal list is read before the output file is opened, so a missing list ends
			// the run before args[1] is created or truncated.
			Set<String> remove = getDocsToRemove(args[2]);

			File file = new File(args[0]);
			File outFile = new File(args[1]);
			OutputStream outStream = new BufferedOutputStream( new FileOutputStream(outFile));

			InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			InputStreamReader reader = new InputStreamReader(inputStream, Charset.forName("ISO-8859-1"));
			BufferedReader buffered = new BufferedReader(reader);

			OutputStreamWriter outputWriter = new OutputStreamWriter(outStream,Charset.forName("ISO-8859-1"));
			BufferedWriter bufferedWriter = new BufferedWriter(outputWriter);


			String line = null;
			boolean recordTwoFound=false;
			String[] addressLines = new String[4];
			bufferedWriter.write("Namn;Adress1;Adress2;Adress3\r\n");
			// Starts true, so lines before the first document marker are handled as if they
			// belonged to a kept document.
			boolean copying = true;
			while((line = buffered.readLine()) != null) {
				if(line==null || line.length()<=0) {
					continue;
				}

				if(line.contains("<document id=")) {
					// check if we should remove this doc
					if(remove.contains(line)) {
						// Copying stays off until the next document that is not listed.
						copying = false;
						continue;
					}
					copying = true;

				}
				if(copying) {
				// A record is a line starting with "2" plus the next three raw lines. For "2 NAME"
				// followed by "A", "B" and "C", the row written is "NAME;A;B;C". The three
				// following lines are taken even when they are blank.
				if(line.startsWith("2")) {
						addressLines[0] = line.substring(1).trim();
						addressLines[1] = buffered.readLine().trim();
						addressLines[2] = buffered.readLine().trim();
						addressLines[3] = buffered.readLine().trim();
						bufferedWriter.write(addressLines[0] + ";" + addressLines[1]+ ";" + addressLines[2]+ ";" +  addressLines[3] + "\r\n");
					}
				}

			}

			// Test
			XMLWriter writer = new XMLWriter(new FileWriter("output.xml" ) );
			writer.close();

			bufferedWriter.close();
			outStream.close();
			reader.close();
			inputStream.close();
		}
		catch(IOException e) {
			System.out.println("Failed to read file");
		}

	}

	private static Set<String> getDocsToRemove(String fileName) throws IOException {

		Set<String> remove = new HashSet<String>();


		File file = new File(fileName);
		InputStream inputStream = new FileInputStream(file);
		InputStreamReader reader = new InputStreamReader(inputStream, Charset.forName("ISO-8859-1"));
		BufferedReader buffered = new BufferedReader(reader);

		String line = null;
		while((line = buffered.readLine()) != null) {
			if(line==null || line.length()<=0) {
				continue;
			}

			remove.add(line);
		}
		reader.close();
		inputStream.close();

		return remove;
	}
}
