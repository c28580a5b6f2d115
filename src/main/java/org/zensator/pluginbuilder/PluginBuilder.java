/*
 * Packages a plug-in project into two jars using the command-line jar tool. main runs a fixed
 * sequence over shared static state. The arguments set the folder paths and the detail flag, and
 * the source manifest supplies the name and version. The project's classes, assets, META-INF and
 * classes.dex are staged in the destination folder, and the full plug-in jar is built from them.
 * Then the staged manifest is replaced and org is pruned to context folders before the datatypes
 * jar is built, and finally the staged inputs are deleted so only the jars remain.
 */
package org.zensator.pluginbuilder;

import static org.zensator.pluginbuilder.Constants.*;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PluginBuilder {
	
	private static final String MANIFEST_FILE_PATH = "META-INF" + File.separator + "MANIFEST.MF";
	/**
	 * Entries are relative to the destination folder; the manifest path must stay first, because
	 * the cvfm flags take the archive name and then the manifest file as the next two arguments.
	 */
	private static final List<String> FILES_IN_PLUGIN_JAR = new ArrayList<String>();
	private static final List<String> FILES_IN_DATATYPES_JAR = new ArrayList<String>();
	private static String destDirPath = "dist";
	private static String pluginDirPath = ".";
	private static String pluginName = "plugin";
	private static String pluginVersion = "1.0.0";
	/**
	 * Public because ExecuteWorker reads it to decide whether to print the jar tool's output.
	 */
	public static boolean isDetailed = false;
	
	private static ExecuteWorker execWorker = new ExecuteWorker();
	private static File pluginFolder;
	private static File destinationFolder;
	
	static {
		FILES_IN_PLUGIN_JAR.add(MANIFEST_FILE_PATH);
		FILES_IN_PLUGIN_JAR.add("classes.dex");
		FILES_IN_PLUGIN_JAR.add("org");
		FILES_IN_PLUGIN_JAR.add("assets");
		
		FILES_IN_DATATYPES_JAR.add(MANIFEST_FILE_PATH);
		FILES_IN_DATATYPES_JAR.add("org");
	}

	public static void main(String[] args) {
		writeCaption();
		Date start = new Date();
		processArguments(args);
		initFolders();
		File manifest = new File(pluginFolder, MANIFEST_FILE_PATH);
		getPluginInformationFromManifest(manifest);		
		copyFilesToDestDir(destinationFolder, pluginFolder);
		createPluginJar(destinationFolder);
		// The full jar is built before this step and the next, so it keeps the original manifest
		// and the whole org tree, while the datatypes jar gets the two-line manifest and only
		// context files.
		modifyManifest(new File(destinationFolder, MANIFEST_FILE_PATH));
		removeNotContextFiles(destinationFolder);
		createDatatypesPluginJar(destinationFolder);
		cleanDestDir(destinationFolder);		
		System.out.println("Finished within " + ((new Date().getTime() - start.getTime()) / 1000) + " sec");
		System.out.println("BUILD SUCCESSFUL!");
	}

	private static void initFolders() {
		pluginFolder = new File(pluginDirPath);
		if (!pluginFolder.exists())
			writeUsageAndExit("Error! The plugin directory doesn't exist (or not directory).");
		
		// The destination is resolved inside the plug-in folder; if it already exists, it is
		// deleted recursively and recreated empty.
		destinationFolder = new File(pluginFolder, destDirPath);
		if (destinationFolder.exists()) {
			try {
				FileUtils.deleteDirectory(destinationFolder);
			} catch (IOException e) {
				writeUsageAndExit("Error! Cannot delete the destination folder.");
			}
			destinationFolder.mkdir();
		}
	}

	/**
	 * Keeps in the staged "org" only the files inside a folder named "context", at any depth.
	 */
	private static void removeNotContextFiles(File destDir) {
		File orgDir = new File(destDir, "org");
		for (File file : FileUtils.listFiles(orgDir, null, true)) {
			File dir = file.getParentFile();
			// Walks up until it reaches org itself or a folder named context:
			// org/a/context/b/X.class stops at context and is kept, while org/a/b/Y.class reaches
			// org and is deleted; emptied folders stay.
			while (!dir.equals(orgDir) && !dir.getName().equals("context"))
				dir = dir.getParentFile();
			if (dir.equals(orgDir))
				FileUtils.deleteQuietly(file);
		}
	}

	private static void modifyManifest(File manifest) {
		try {
            FileWriter fstream = new FileWriter(manifest, false);
            BufferedWriter out = new BufferedWriter(fstream);
            // Overwrites the staged manifest with only these two headers, which the datatypes jar
            // is then built with.
            out.write("Manifest-Version: 1.0\nSealed: true\n");
            out.flush();
            out.close();
        } catch (IOException e) {
        	e.printStackTrace();
		}
	}

	private static void getPluginInformationFromManifest(File manifest) {
		try {
            BufferedReader in = new BufferedReader(new FileReader(manifest));
            String line = null;
            while ((line = in.readLine()) != null) {
            	// The last matching line wins; "  Bundle-Version: 1.2.0 " is trimmed, cut after
            	// the tag and trimmed again to "1.2.0". If the file cannot be read, the defaults
            	// plugin and 1.0.0 stay.
            	if (line.trim().startsWith(PLUGIN_NAME_MANIFEST_TAG))
            		pluginName = line.trim().substring(PLUGIN_NAME_MANIFEST_TAG.length()).trim();
            	else if (line.trim().startsWith(PLUGIN_VERSION_MANIFEST_TAG))
            		pluginVersion = line.trim().substring(PLUGIN_VERSION_MANIFEST_TAG.length()).trim();            		
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	private static void processArguments(String[] args) {
		// Arguments are read in option/value pairs; a lone trailing argument passes only if it is
		// -help, which is matched case-sensitively while the other options ignore case.
		for (int i = 0; i < args.length; i += 2) {
			if (i + 1 == args.length && !args[i].equals(HELP_OPTION))
				writeUsageAndExit("Error! Invalid parameters.");
			if (args[i].toLowerCase().equals(DEST_DIR_OPTION.toLowerCase())) {
				// Because initFolders deletes an existing destination, "." would make it the
				// plug-in folder itself, so the default dist is kept instead.
				if (args[i+1].equals("."))
					System.out.println("Beleive me, you don't want to use the current folder to destination folder. Set: \"dist\".");
				else
					destDirPath = args[i+1];
				
			} else if (args[i].toLowerCase().equals(PLUGIN_DIR_OPTION.toLowerCase())) {
				pluginDirPath = args[i+1];
			} else if (args[i].toLowerCase().equals(DETAILED_OPTION.toLowerCase())) {
				// Any value other than true, in any letter case, turns detailed output off.
				isDetailed = args[i+1].toLowerCase().equals("true");
			} else if (args[i].equals(HELP_OPTION)) {
				writeUsageAndExit(null);
			} else {
				writeUsageAndExit("Error! Invalid parameters.");
			}
		}
	}

	private static void cleanDestDir(File destDir)  {
		try {
			// An exception stops the remaining deletions and is only printed; the build still
			// reports success.
			FileUtils.deleteDirectory(new File(destDir, "assets"));
			FileUtils.deleteDirectory(new File(destDir, "org"));
			FileUtils.deleteDirectory(new File(destDir, "META-INF"));
			FileUtils.forceDelete(new File(destDir, "classes.dex"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void createDatatypesPluginJar(File destDir) {
		StringBuilder sb = new StringBuilder();
		// For the name my.plugin and version 1.2.0 this gives my.plugin_datatypes_1.2.0.jar, next
		// to my.plugin_1.2.0.jar from createPluginJar.
		sb.append(pluginName);
		sb.append("_datatypes_");
		sb.append(pluginVersion);
		sb.append(".jar");

		createJarFile(sb.toString(), FILES_IN_DATATYPES_JAR);
		
	}

	private static void createPluginJar(File destDir) {
		StringBuilder sb = new StringBuilder();
		sb.append(pluginName);
		sb.append("_");
		sb.append(pluginVersion);
		sb.append(".jar");

		createJarFile(sb.toString(), FILES_IN_PLUGIN_JAR);
	}

	private static void createJarFile(String jarName, List<String> fileNames) {
		try {
			// ExecuteWorker splits the command on '|', so a '|' in the name or version would break
			// it into extra arguments; names containing '"' are refused as well.
			if (jarName.indexOf('|') >= 0 || jarName.indexOf('"') >= 0) {
				writeUsageAndExit("Error! Invalid plugin name or version in the manifest file.");
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("jar|cvfm|");
			sb.append(jarName);
			for (String fileName : fileNames) {
				sb.append("|");
				sb.append(fileName);
			}

			// The jar tool runs inside the destination folder, so the archive is written there and
			// entry names resolve against the staged files, e.g.
			// jar|cvfm|my.plugin_1.2.0.jar|META-INF/MANIFEST.MF|classes.dex|org|assets.
			if (execWorker.run(sb.toString(), destinationFolder) != 0) {
				writeUsageAndExit("Error! The jar command couldn't create the \"" + jarName + "\" file.");
				return;
			}
			sb = new StringBuilder();
			sb.append("\"");
			sb.append(jarName);
			sb.append("\" file created.");
			System.out.println(sb.toString());
		} catch (IOException e) {
			writeUsageAndExit("Error! Couldn't create the jar file (Need to able the \"jar\" command in the command line).");
		} catch (InterruptedException e) {
			writeUsageAndExit("Error! Couldn't create the jar file (Need to able the \"jar\" command in the command line).");
		}
	}

	private static void copyFilesToDestDir(File destDir, File pluginDir) {
		File classesDir = new File(pluginDir, "bin" + File.separator + "classes");
		File assetsDir = new File(pluginDir, "assets");
		File metainfDir = new File(pluginDir, "META-INF");
		File dexFile = new File(pluginDir, "bin" + File.separator + 
				"classes.dex");
		File destAssetsDir = new File(destDir, "assets");
		destAssetsDir.mkdir();		
		File destMetainfDir = new File(destDir, "META-INF");
		destMetainfDir.mkdir();
		try {
			// The contents of bin/classes go to the destination root, so package folders such as
			// org sit beside assets, META-INF and classes.dex as the jar lists expect; a missing
			// source ends the build.
			FileUtils.copyDirectory(classesDir, destDir);			
			FileUtils.copyDirectory(assetsDir, destAssetsDir);
			FileUtils.copyDirectory(metainfDir, destMetainfDir);
			FileUtils.copyFileToDirectory(dexFile, destDir);
		} catch (IOException e) {			
			writeUsageAndExit("Error! In the plugin directory doesn't find some file.");
		}
	}

	private static void writeUsageAndExit(String msg) {
		// A null message marks a help request: only the usage is printed, without the error lines,
		// but the exit status is 1 either way.
		if (msg != null)
			System.out.println(msg);
		System.out.println(USAGE);		
		if (msg != null)
			System.out.println("BUILD FAILED!");
		System.exit(1);
	}	
	
	private static void writeCaption() {		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(CAPTION);
		stringBuilder.append(" - ");
		stringBuilder.append(VERSION);
		System.out.println(stringBuilder.toString());
	}


}
