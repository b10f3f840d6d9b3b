/*
 * Writes one HTML page summarising a list of performance tests, then zips the files behind it.
 * generateReport first works out where the page and zip go. It then prints a contents table
 * linking to anchors named type plus label, followed by a details section. In that section each
 * graph image is copied beside the page by generateGraphFilename, and each CSV table is inlined by
 * generateTableHtml. Both passes collect the files to bundle into one set; after the page is
 * closed it joins that set, and generateResultsZipFile writes the zip the page links to.
 */
package uk.gov.alleza.maestro.results;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.exec.SystemCommandExecutor;
import uk.gov.alleza.maestro.test.PerformanceTest;

public class HtmlResultsReporter {

	List<PerformanceTest> performanceTests;
	/**
	 * With hostPathResults, this decides where the page, zip and copied images go; if either is
	 * null, the page and images go under user.dir instead.
	 */
	String hostDir;
	String hostPathResults;
	
	public HtmlResultsReporter(final List<PerformanceTest> performanceTests) {
		this.performanceTests = performanceTests;
		// With these defaults, generateReport builds paths such as ".//.//t1.html" on Unix, which
		// the file system reads as ./t1.html.
		this.hostDir = "./";
		this.hostPathResults = "./";
	}

	public HtmlResultsReporter(final List<PerformanceTest> performanceTests, final String hostDir, final String hostPathResults) {
		this.performanceTests = performanceTests;
		this.hostDir = hostDir;
		this.hostPathResults = hostPathResults;
	}

	public String generateReport(final String testId) {
		String resultsZipFilename = null;
		String filename = testId + ".html";
		PrintWriter htmlFile = null;
		
		try {
			// With host paths set, page and zip sit together: hostDir "/h", hostPathResults "res"
			// and testId "t1" give "/h/res/t1.html" and "/h/res/t1.zip".
			if (hostDir != null && hostPathResults != null) {
				resultsZipFilename = hostDir + File.separator + hostPathResults + File.separator + testId + ".zip";
				filename = hostDir + File.separator + hostPathResults + File.separator + filename;
			} else {
				// Otherwise only the page is placed under user.dir, while the zip name is left
				// relative to the working directory.
				filename = System.getProperty("user.dir") + File.separator + filename;
				resultsZipFilename = testId + ".zip";
			}
			// A missing directory or unwritable path surfaces as UncheckedIOException before any
			// HTML is written.
			htmlFile = new PrintWriter(new File(filename));
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		
		// A set, so a file reached through several entries is zipped once; paths are normalised on
		// insert.
		final Set<String> resultFilesToAddToZip = new HashSet<String>();
		
		htmlFile.println("<html><head><title>Performance Test Execution Graphs</title></head><body>"
				+ "<h1>Performance Test Execution Graphs</h1><br /><table><tr><td><h2 id=\"Contents\">Contents</h2></td></tr>");

		/* List of links to content */
		for (final PerformanceTest performanceTest : performanceTests) {
			final PerformanceTestResults results = performanceTest.getResults();

			htmlFile.println("<tr><td><u><b>" + performanceTest.getTitle() + ": " + performanceTest.getType()
					+ performanceTest.getTestExecutionDate()
					+ "</b></u></td><td></td></tr>");
			// Numbering restarts for each test but runs on from graphs into tables, so two graphs
			// and one table are numbered 1, 2, 3. Single digits get a leading space, so 3 prints
			// as " 3.".
			int count = 1;
			
			for (final ReportableInformation entry : results.getGraphs()) {
				// The href target, type plus label, must equal the id written in the details loop
				// for the link to land there.
				htmlFile.println("<tr><td><a href=\"#" + performanceTest.getType() + entry.getLabel() + "\">" + (count < 10 ? " " : "") + (count++) + ". "
						+ entry.getLabel() + "</td></tr>");
			}
			
			for (final ReportableInformation entry : results.getTables()) {
				htmlFile.println("<tr><td><a href=\"#" + performanceTest.getType() + entry.getLabel() + "\">" + (count < 10 ? " " : "") + (count++) + ". "
						+ entry.getLabel() + "</td></tr>");
			}

			htmlFile.println("<tr><td>&nbsp;</td></tr>");

		}

		/* Details */
		htmlFile.println("</table><br /><table>");

		// Details follow the same test order as the contents list, with graphs before tables.
		for (final PerformanceTest performanceTest : performanceTests) {
			final PerformanceTestResults results = performanceTest.getResults();
			
			for (final ReportableInformation entry : results.getGraphs()) {
				htmlFile.println("<tr><td><h2 id=\"" + performanceTest.getType() + entry.getLabel() + "\">" + performanceTest.getType() + " &ndash; " + entry.getLabel()
						+ "</h2></td><td><a href=\"#Contents\">Top</a></td></tr>");
				
				// An entry with no file still gets its heading and anchor but adds no image and no
				// zip files.
				if (entry.getFilename() != null) {
					final String imageFile = generateGraphFilename(entry.getFilename(), testId);
					htmlFile.println("<tr><td><img src=\"" + imageFile + "\"/></td></tr>");
					
					// For graphs, the copy beside the page is collected, not the source image,
					// along with the entry's raw data files.
					addToResultsSet(entry, resultFilesToAddToZip, new File(filename).getParent() + File.separator + imageFile);
				}
			}
			
			for (final ReportableInformation entry : results.getTables()) {
				htmlFile.println("<tr><td><h2 id=\"" + performanceTest.getType() + entry.getLabel() + "\">" + performanceTest.getType() + " &ndash; " + entry.getLabel()
						+ "</h2></td><td><a href=\"#Contents\">Top</a></td></tr>");
				
				if (entry.getFilename() != null) {
					// The CSV is read now and its rows are embedded in the page; the CSV itself
					// and its raw data files are then collected for the zip.
					final String tableHtml = generateTableHtml(entry.getFilename(), testId);
					htmlFile.println("<tr><td>" + tableHtml + "</td></tr>");
					
					addToResultsSet(entry, resultFilesToAddToZip, entry.getFilename());
				}
			}
		}
		
		// The download link is written only when something will be zipped, matching the check that
		// creates the zip below.
		if (!resultFilesToAddToZip.isEmpty()) {
			htmlFile.println("</table><br /><table>");
			// Only the zip's base name is linked, e.g. "t1.zip", which resolves relative to the
			// page.
			htmlFile.println("<tr><td><a href=\"" + getResultFileLocation(resultsZipFilename) + "\">Download all results in zip format</a></td></tr>");
		}
		
		htmlFile.println("</table></body></html>");
		
		// The page must be complete and closed here, because it is added to the zip contents next.
		htmlFile.flush();
		htmlFile.close();
		
		if (!resultFilesToAddToZip.isEmpty()) {
			addSemicolonSeparatedRawDataFilesToResults(filename, resultFilesToAddToZip);
			generateResultsZipFile(resultsZipFilename, resultFilesToAddToZip);
		}

		return filename;
	}

	private void addToResultsSet(final ReportableInformation entry, final Set<String> resultFilesToAddToZip,
			final String resultsResourceFilename) {
		// The resource path is used as is when it starts with the separator and is otherwise made
		// absolute. The raw data names always go through getAbsoluteFilename and may list several
		// files separated by ';'.
		addSemicolonSeparatedRawDataFilesToResults((resultsResourceFilename.startsWith(File.separator) ? resultsResourceFilename : SystemCommandExecutor.getAbsoluteFilename(resultsResourceFilename)),
				resultFilesToAddToZip);
		addSemicolonSeparatedRawDataFilesToResults(SystemCommandExecutor.getAbsoluteFilename(entry.getRawDataFilename()), resultFilesToAddToZip);
	}

	private void addSemicolonSeparatedRawDataFilesToResults(final String filename, final Set<String> resultFilesToAddToZip) {
		// Null is ignored. "a.csv;b.csv" adds two names, so a ';' inside a real path splits it
		// too. Names are normalised, so "./a.csv" and "././a.csv" are one file.
		if (filename != null) {
			final String[] allRawFilenames = filename.split(";");
			for (final String rawFilename : allRawFilenames) {
				resultFilesToAddToZip.add(Paths.get(rawFilename).normalize().toString());
			}
		}
	}

	private void generateResultsZipFile(final String resultsZipFilename, final Set<String> resultFilesToAddToZip) {
		// Closing the zip stream also closes the file, and completes the zip when an entry fails.
		try (ZipOutputStream resultsZipOutputStream = new ZipOutputStream(new FileOutputStream(resultsZipFilename))) {
			for (final String filename : resultFilesToAddToZip) {
				addToResultsZipFile(filename, resultsZipOutputStream);
			}
		} catch (IOException e) {
			// Errors are only printed, so generateReport still returns the page's path.
			e.printStackTrace();	
		}
	}

	private void addToResultsZipFile(final String filename, final ZipOutputStream resultsZipOutputStream) throws IOException {
		// File.length() is 0 for both empty and missing files, so either is skipped without
		// creating an entry.
		if (new File(filename).length() > 0) {
			final int BUFFER = 4096;
			final byte data[] = new byte[BUFFER];
			// Entries are flat and named by the part after the last separator, e.g.
			// "/h/res/t1_cpu.png" becomes "t1_cpu.png".
			final ZipEntry ze= new ZipEntry(filename.substring(filename.lastIndexOf(File.separator) + 1));
			resultsZipOutputStream.putNextEntry(ze);
			final FileInputStream fileInputStream = new FileInputStream(filename);
			final BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, BUFFER);
			int size;
			
			// Copies in 4096-byte chunks; the last read may be shorter, hence only size bytes are
			// written.
			while ((size = bufferedInputStream.read(data, 0, BUFFER)) != -1) {
				resultsZipOutputStream.write(data, 0, size);
			}
			bufferedInputStream.close();
			resultsZipOutputStream.closeEntry();
		}
	}

	/**
	 * Turns a comma-separated file into an HTML table, with each line a row, each field a cell and
	 * the first line bold as a header.
	 */
	public static String generateTableHtml(final String filename, final String testId) {
		final StringBuilder tableHtml = new StringBuilder("<table border=\"1\">");
		
		try {
			// Read errors are printed, and whatever rows were built are still closed off with
			// </table>.
			BufferedReader br = new BufferedReader(new FileReader(SystemCommandExecutor.getAbsoluteFilename(filename)));
			boolean firstLine = true;

			String line;
			
		    while ((line = br.readLine()) != null) {
		        tableHtml.append("<tr>");
		        // String.split drops trailing empty fields, so "a,b,," yields two cells; commas
		        // inside quotes split too.
		        final String[] tokens = line.split(",");
		        
		        String headerFormattingPrefix;
		        String headerFormattingSuffix;
		        
		        if (firstLine) {
		        	headerFormattingPrefix = "<b>";
		        	headerFormattingSuffix = "</b>";
		        } else {
		        	headerFormattingPrefix = "";
		        	headerFormattingSuffix = "";
		        }
		        for (String token : tokens) {
		        	tableHtml.append("<td>" + headerFormattingPrefix + token + headerFormattingSuffix + "</td>");
		        }

		        tableHtml.append("</tr>");
		        firstLine = false;
		    }
		    br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		tableHtml.append("</table>");
		
		return tableHtml.toString();
	}	

	/**
	 * Returns a name relative to the page, e.g. "t1_cpu.png". The file is copied with an external
	 * "cp" beside the page: into the host results directory, or user.dir when a host path is null.
	 */
	private String generateGraphFilename(final String filename, final String testId) {
		final String absoluteFile = SystemCommandExecutor.getAbsoluteFilename(filename);
		
		if (hostDir != null && hostPathResults != null) {
			// Takes the base name after the last separator char, e.g. "/tmp/out/cpu.png" gives
			// "cpu.png", then prefixes testId to give "t1_cpu.png".
			final String fileCoreName = absoluteFile.substring(absoluteFile.lastIndexOf(File.separatorChar) + 1);
			final String fileDestination = hostPathResults + File.separator + testId + "_" + fileCoreName;
			// The copy lands in hostDir/hostPathResults, the same directory generateReport writes
			// the page to.
			new SingleCommandLine("cp", absoluteFile, hostDir + File.separator + fileDestination).execute();
			return testId + "_" + fileCoreName;
		} else {
			final String fileCoreName = absoluteFile.substring(absoluteFile.lastIndexOf(File.separatorChar) + 1);
			new SingleCommandLine("cp", absoluteFile, System.getProperty("user.dir") + File.separator + testId + "_" + fileCoreName).execute();
			return testId + "_" + fileCoreName;
		}
	}
	
	private String getResultFileLocation(final String filename) {
		final String absoluteFile = SystemCommandExecutor.getAbsoluteFilename(filename);
		
		// Takes the base name of the absolute path, e.g. "/h/res/t1.zip" gives "t1.zip".
		return absoluteFile.substring(absoluteFile.lastIndexOf(File.separatorChar) + 1);
	}
}
