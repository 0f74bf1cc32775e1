package com.ti.dvt.codegen;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.TextFileReader;
import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ui.views.DVTActionManager;
import com.ti.dvt.ui.views.IActionProvider;
import com.ti.dvt.ui.views.IViewInfo;
import com.ti.dvt.ui.views.core.PaneView;
import com.ti.dvt.util.install.Install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.part.Page;

/**
 * This action implements workbench action delegate.
 * The action proxy will be created by the workbench and
 * shown in the UI. When the user tries to use the action,
 * this delegate will be created and execution will be 
 * delegated to it.
 * @see IWorkbenchWindowActionDelegate
 */
public class CodegenAction implements IWorkbenchWindowActionDelegate{
	
	public static String FEATURE_NAME = "CodeGen Code Coverage";
	public static String DEFAULT_RAW_DATA_FILE = "pprofout.pdat";
	public static String DEFAULT_PRF_DATA_FILE = "test.prf";
	public static String CL6X = "cl6x";
	public static String PPD6X = "pdd6x";
	public static String PPD430 = "pdd430";
	public static String PPD2X = "pdd2000";
	public static String PPDARM = "armpdd"; 
	public static HashMap<String, String> isa_to_pdd_map = new HashMap<String, String>();
	public static String OUTPUT_DIRECTORY = "TI_ANALYSIS_DIR";
	
	// line coverage
	public static String LINE_COVERAGE = "com.ti.dvt.ui.views.table:CodeGen Line Coverage";
	// function coverage
	public static String FUNCTION_COVERAGE = "com.ti.dvt.ui.views.table:CodeGen Function Coverage";
	
	// View ID extract separator
	private static final String VIEW_ID_SEP = ":";

	/**
	 * Relative to the install directory; the string is appended directly to
	 * Install.getInstallDirectory(), so any separator between the two has to come from that value.
	 */
	private static final String COMPILER_PATH = ".." + File.separatorChar + "tools" + File.separatorChar +
		"compiler" + File.separatorChar;
	
	public static final String CODEGEN_SOLUTION_PATH = "CodeGen" + File.separatorChar + "solutions" + File.separatorChar;
	public static final String CODEGEN_SOLUTION_FILE = "CodeGenCoverage.sol";
	
	/**
	 * Static, so the solution is opened once and then reused by every later run of this action.
	 */
	public static Solution solution = null;
	
	/**
	 * Each construction puts the same five entries into the shared static map again, which leaves
	 * it unchanged. Its keys must match the ISA families accepted in run().
	 */
	public CodegenAction() {
		isa_to_pdd_map.put("C6000", PPD6X);
		isa_to_pdd_map.put("C2000", PPD2X);
		isa_to_pdd_map.put("MSP430", PPD430);
		isa_to_pdd_map.put("MSP432", PPD430);
		isa_to_pdd_map.put("TMS470", PPDARM);
		
	}
		
	/**
	 * run method belonging to the interface IWorkbenchWindowActionDelegate, this is triggered by the plugin
	 * @param action the action proxy that handles the presentation portion of the plugin
	 */
	public void run(IAction action) {
		IProject activeproject = ProjectUIUtils.findContextProject();
		if (activeproject == null) {
			MessageDialog.openInformation(
				Display.getCurrent().getActiveShell(),
				"No active project",
				"Please create an active project");			
			return;
		}

		// get the projects build directory
		IPath builddirectory = CTIProjectCoreUtils.getBuildDirectory(activeproject);

		// if the build directory does not exist notify the user and return
		if (builddirectory == null || !(new File(builddirectory.toOSString()).exists())) {
			MessageDialog.openInformation(
					Display.getCurrent().getActiveShell(),
					"Active Project:" + activeproject.getName() + " does not contain a build directory",
					"Please build the active project");			
			return;
		}
		
		String isaFamily = ProjectCoreUtils.getISAFamily(activeproject).getId();
		if (!(isaFamily.equals("C6000") || isaFamily.equals("C2000")
				|| isaFamily.equals("TMS470") || isaFamily.equals("MSP430") || isaFamily.equals("MSP432"))) {
			MessageDialog.openInformation(
					Display.getCurrent().getActiveShell(),
					"Active Project:" + activeproject.getName() + " is not of a supported target",
					"CodeGen Coverage is only avaliable for C6000/C2000/MSP/ARM based projects");			
			return;
		}
		
		String workingDirectory = builddirectory.toOSString();
		IPath outFilePath = CTIProjectCoreUtils.getBuildArtifactLocation(activeproject);
		if (outFilePath == null) {
			MessageDialog.openInformation(
					Display.getCurrent().getActiveShell(),
					"Active Project:" + activeproject.getName() + " does not contain an out file",
					" Please build and generate an out file project.");			
			return;			
		}
		String outFile = outFilePath.toOSString();
		// A relative build artifact location is resolved against the project location.
		if (!outFilePath.isAbsolute()) {
			outFile = activeproject.getLocation().toOSString() + File.separatorChar + outFilePath.toOSString();
		}
		File workDir = new File(workingDirectory);

		//	use the default raw data file if it exists if the default does not exists prompt the user with 
		// folder dialog containing a close button and a browse button. If the the user is not satisfied with 
		// default file, and hits the browse button a file dialog will appear and the user can then select 
		// the custom raw data file.
		File defaultRawFile = new File(workingDirectory + File.separatorChar + DEFAULT_RAW_DATA_FILE);
		
		boolean validRawfile = false;
		// The loop runs at most twice. A missing default file leads to the prompt, and a chosen
		// file that exists passes on the next pass. A cancelled prompt or a chosen file that does
		// not exist ends the action.
		while (!validRawfile) {
			if (builddirectory == null)
				return;
			if (!defaultRawFile.exists()) {
				String path = messageDialoge();
				if (path == null)
					return;
				defaultRawFile = new File(path);
				if (!defaultRawFile.exists())
					return;
			}
			else {
				validRawfile = true;
			}
		}

		// Sets a JVM-wide system property, so the working directory stays visible to any code in
		// the process after this action returns.
		System.setProperty(OUTPUT_DIRECTORY, workingDirectory);

		String prfFile = workingDirectory + File.separatorChar + DEFAULT_PRF_DATA_FILE; 


		File prf = null;

		try {
			File compilerDir = new File(Install.getInstallDirectory() + COMPILER_PATH);
			
			String []children = compilerDir.list();
			
			// check if the compiler path exists
			String exePath = "";
			// Stays "unknown" if no compiler directory matches. exec then throws IOException and
			// the action returns.
			String ppdExe = "unknown";
			if (children != null) {
				boolean found = false;
				// The first matching entry wins, and File.list gives no order. C6000 is matched by
				// prefix only; the other families need the substring and a "TS" suffix.
				for (int i = 0; i < children.length; i++) {
					// c6000 ISA Family
					if ((children[i].startsWith("C6000") || children[i].startsWith("c6000")) && isaFamily.equals("C6000")) {
						found = true;
					}
					// c2000 ISA Family
					else if (children[i].contains("c2000") && children[i].endsWith("TS") && isaFamily.equals("C2000")) {
						found = true;
					}
					// ARM ISA Family
					else if (children[i].contains("arm") && children[i].endsWith("TS") && isaFamily.equals("TMS470")) {
						found = true;
					}
					// MSP430 ISA Family
					else if (children[i].contains("msp430") && children[i].endsWith("TS") && (isaFamily.equals("MSP430") || isaFamily.equals("MSP432"))) {
						found = true;
					}
					if (found) {
						exePath = COMPILER_PATH + children[i] + File.separatorChar + "bin" + File.separatorChar;
						// For example, ISA family C2000 selects pdd2000 in that compiler's bin
						// folder.
						ppdExe = Install.getInstallDirectory() + exePath + isa_to_pdd_map.get(isaFamily);
						break;
					}
				}				
			}

			// determine the os		
			String osName = System.getProperty("os.name").toLowerCase();
			// The command is split on whitespace, as Runtime.exec(String) splits it, and quotes are
			// not treated specially, so quoted paths would keep their quote characters. On these
			// systems the quotes are dropped, and a path containing spaces becomes several arguments.
			boolean isLinuxTypeOs = osName.startsWith("linux") || osName.contains("mac");
			
			// create command to run profile parser to generate the prf file
			String executableOption = "-e=\"" + outFile + "\"";
			String prfFileOption = "-o=\"" + prfFile + "\"";
			
			String tokens = ppdExe + " " + executableOption + " " +
								prfFileOption + " " + "\""  + 
								defaultRawFile.getAbsolutePath() + "\"";

			// if linux, then no quotes
			if (isLinuxTypeOs)
			{
				executableOption = "-e=" + outFile; 
				prfFileOption = "-o="  + prfFile;
				
				tokens = ppdExe + " " + executableOption + " " +
						prfFileOption + " "  + 
						defaultRawFile.getAbsolutePath();
			}

			// Blocks the calling thread until the parser exits, so the prf check below sees the
			// finished output.
			execAndWait(tokens, workDir);

			prf = new File(prfFile);
			if (!prf.exists()) {
				Logger.error("Prf file was not generated");
				return;
			}				
		} catch (MalformedURLException e1) {
			Logger.error("Could not find PPD bin file. ");
			return;
		} catch (IOException e1) {
			Logger.error("Could not execute PPD bin file with inputs -e = " + outFile + "and " +
					"-o = " + workingDirectory + File.separatorChar + DEFAULT_PRF_DATA_FILE);
			return;
		} catch (Throwable t) {
			Logger.error("Could not execute PPD bin file with inputs -e = " + outFile + "and " +
					"-o = " + workingDirectory + File.separatorChar + DEFAULT_PRF_DATA_FILE);
			t.printStackTrace();
			return;
		}  
		
		// 2) Invoke the compiler with flag --use_profile_info option to instrument the listing file
		// get all the files in the project
		final ArrayList<IFile> files = new ArrayList<IFile>();
		try {
			// use the IResourceVisitor to visit each resource associated with the active project
			activeproject.accept(new IResourceVisitor() {
				// used to populate files with all the IFiles associated with a project
				public boolean visit(IResource resource) throws CoreException {
					// Excluded resources return false, so a whole excluded folder is pruned along
					// with its contents.
					if (!ProjectCoreUtils.isExcludedFromBuild(resource)) {
						if (resource instanceof IFile) {
							files.add((IFile)resource);
							return false;						
							}
						else  {
							return true;  // only want to visit folders in the active project
							}
					}
					else
						return false;
				}			
			});
		} catch (CoreException e1) {
			e1.printStackTrace();
			Logger.error("Could not visit resources within active project");
			return;
		}
		String use_profile_info="--use_profile_info=\"" + prf.getAbsolutePath() + "\"";
		String onlyCodeCov = "--onlycodecov";
		// iterate through all the IFiles that are part of the active project.
		for (IFile file : files) {
		
			// Files with no compiler command line, such as non-source files, are skipped.
			String tokens = ProjectCoreUtils.getTICompilerToolCommandLine(file, new String [] {use_profile_info, onlyCodeCov});				
			if (tokens == null)
				continue;
			
			// must remove the --gen_profile_info and ../ strings from all the tokens
			tokens = tokens.replace("--gen_profile_info", "");
			tokens = tokens.replace("../","");
							
			// remove the "" quotes on linux-type machines
			String osName = System.getProperty("os.name").toLowerCase();
			boolean isLinuxTypeOs = osName.startsWith("linux") || osName.contains("mac");		
			if (isLinuxTypeOs == true) 
				tokens = tokens.replace("\"","");
	
			try {
				// Runs in the file's own folder; the csv is looked for next to the source file
				// below.
				execAndWait(tokens, file.getParent().getLocation().toFile());
			} catch (MalformedURLException e1) {
				Logger.error("Could not find CL6X bin file. ");
			} catch (IOException e1) {
				e1.printStackTrace();
				Logger.error("Could not execute PPD bin file with inputs -e = " + outFile + "and " +
						"-o = " + workingDirectory + File.separatorChar + DEFAULT_PRF_DATA_FILE);
			} catch (Throwable t) {
				Logger.error("Could not execute PPD bin file with inputs -e = " + outFile + "and " +
						"-o = " + workingDirectory + File.separatorChar + DEFAULT_PRF_DATA_FILE);
				t.printStackTrace();
			}		

			// The source's extension is replaced, so "main.c" gives "main.csv" and "foo.cpp" gives
			// "foo.csv", in the source's folder.
			String csvFileName = file.getLocation().removeFileExtension().addFileExtension("csv").lastSegment();
			String csvFullPath = file.getLocation().removeLastSegments(1).append(csvFileName).toOSString();
			File csvFile = new File(csvFullPath);
			if (!csvFile.exists()) {

				Logger.warn(csvFile.getAbsolutePath() + " file was not generated. This is expected if the file ONLY contains declarations.");

			}
			else {

				// The csv is copied into the working directory and the source copy deleted. If the
				// copy reports FileNotFoundException, a rename is tried instead.
				try { 
					// overwrite existing file (if any)
					overwriteFile(csvFile, new File(workingDirectory, csvFile.getName()));

					csvFile.delete();
				} catch (FileNotFoundException e1) {
					boolean success = csvFile.renameTo(new File(workingDirectory, csvFile.getName()));
					if (!success) {
						Logger.error(csvFile.getAbsolutePath() + " file was not moved to " + workingDirectory.toString());
					}
				} 
				catch (Exception e1) {
					Logger.error(csvFile.getAbsolutePath() + " file could not overwrite " + workingDirectory.toString());
				} 
					
			}
		}
		
		String solutionpath = Install.getDVTDirectory() + CODEGEN_SOLUTION_PATH + CODEGEN_SOLUTION_FILE;
		// Opened only on the first run; later runs reuse the cached solution.
		if (solution == null) {
			solution = SolutionManager.getDefault().openSolution(solutionpath);
			if (solution == null) {
				Logger.error("Could not open " + solutionpath + " solution");
				return;
			}
		}

		// get a handle to processor contained in the solution.
		DataModel dataModel = solution.getDataModel();
		if (dataModel == null) {
			Logger.error("Could not get DataModel from " + solutionpath + " solution");
			return;
		}
		
		// TextFileReader only!!!!
		TextFileReader textFileReader = (TextFileReader) dataModel.findProcessorByName("TextFileReader");
		if (textFileReader == null) {
			Logger.error("Could not get TextFileReader from " + solutionpath + " solution");
			return;
		}
		textFileReader.setFilePath( workingDirectory);
		// The regular expression matches any file whose name ends in "csv" in the working
		// directory, including files left by earlier runs.
		textFileReader.setFileExpression( ".*csv");
		
		//run the solution
		if (solution.isRunning()) {
			solution.halt();
		}

		solution.reset();

		if (!solution.isRunning()) {
			solution.run();
		}

		// find and show the line and function coverage views
		String viewID = findViewIDByViewName(solution, "CodeGen Line Coverage");
		String viewID2 = findViewIDByViewName(solution, "CodeGen Function Coverage");
		
		showView(viewID, true);
		showView(viewID2, true);

	}
	

	/**
	 * The help id is the view id plus "_View". Nothing is set when there is no help system or no
	 * current page.
	 */
	static void addHelpContext(PaneView paneView, String viewID) {
		Page page = paneView.getCurrentPage();		
		IWorkbenchHelpSystem helpsys = PlatformUI.getWorkbench().getHelpSystem();
		if (helpsys != null && page != null) {
			helpsys.setHelp(page.getControl(), viewID + "_View");
		}
	}		
	

	/**
	 * Show a table view
	 */
	private IViewPart showView(String id, boolean bShow)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		try
		{
			return page.showView(extractPrimaryId(id), extractSecondaryId(id), IWorkbenchPage.VIEW_ACTIVATE);
		}
		catch (PartInitException e)
		{
			ErrorDialog.openError(
				window.getShell(),
				"Problems Showing View",
				e.getMessage(),
				e.getStatus());
		}
		return null;
	}
	
	
	/**
	 * Returns the first view id whose title equals viewName, or null.
	 */
	public static String findViewIDByViewName(Solution solution, String viewName) {

		String[] ids = solution.getViewModel().getViewIDs();
		for (String id : ids) {
			IViewInfo vi = solution.getViewModel().getViewInfo( id);
			if (vi.getTitle().equals(viewName)) return id;
		}
		return null;
	}
	
	/**
	 * Return the primary (first) part of a compound ID. Ids are used to
	 * indentify views. The primary ID is the ID of the view itself and
	 * the secondary ID in some cases is a name.
	 * 
	 * @param compoundId the compound Id to parse
	 * @return the Id of the view/part
	 */
	private static String extractPrimaryId(String compoundId) {
		// The split is at the last ':'. "com.ti.dvt.ui.views.table:CodeGen Line Coverage" gives
		// the primary id "com.ti.dvt.ui.views.table" and the secondary id "CodeGen Line Coverage".
		int i= compoundId.lastIndexOf(VIEW_ID_SEP);
		if (i == -1)
			return compoundId;
		return compoundId.substring(0, i);
	}

	/**
	 * Return the secondary part of a compound ID.
	 * 
	 * @see #extractPrimaryId(String)
	 * 
	 * @param compoundId the compound Id to parse
	 * @return the secondary part of a compound ID
	 */
	private static String extractSecondaryId(String compoundId) {
		int i= compoundId.lastIndexOf(VIEW_ID_SEP);
		// With no ':' there is no secondary id, and showView is called with null.
		if (i == -1)
			return null;
		return compoundId.substring(i + 1);
	}

	
	/**
	 * Runs the command in dir and waits for it to exit. The command is split on whitespace, as
	 * Runtime.exec(String) splits it. The tool's output is discarded, so it cannot fill a pipe and
	 * stall the tool.
	 */
	private static void execAndWait(String tokens, File dir) throws IOException, InterruptedException {
		Process proc = new ProcessBuilder(tokens.trim().split("\\s+")).directory(dir)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		proc.getOutputStream().close();
		proc.waitFor();
	}

	/**
	 * Overwrites the distination <code>File</code> with the source <code>File</code>. 
	 * @param source source <code>File</code>
	 * @param dest distination <code>File</code>
	 * @throws IOException 
	 */
	public static void overwriteFile(File source, File dest) throws IOException
	{
		if (!dest.exists())
		{
			dest.createNewFile();
		}

		InputStream in = null;
		OutputStream out = null;

		try 
		{
			in = new FileInputStream(source);
			// Opened with append false, so existing content in dest is truncated before the copy.
			out = new FileOutputStream(dest, false);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream. The copy goes in chunks of up to 1024 bytes, so a
			// 2500-byte file takes three writes of 1024, 1024 and 452 bytes.
			while((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		}
		finally 
		{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}


	/**
	 * We can use this method to dispose of any system
	 * resources we previously allocated.
	 */
	public void dispose() {
	}
	
	/**
	 * @param window
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * Closes its solution when the PaneView showing that solution's view is closed, and
	 * unregisters the action provider.
	 */
	public class OpenFilePartListener implements IPartListener2 {
		  
		private Solution solution = null;
		private IViewInfo viewInfo = null;
		private String viewID = null;
		private IActionProvider ap = null;
		public OpenFilePartListener(Solution solution, IViewInfo viewInfo, String viewID, IActionProvider ap) {
			this.solution = solution;
			this.viewInfo = viewInfo;
			this.ap = ap;
			this.viewID = viewID;
		}
		public void partActivated(IWorkbenchPartReference partRef) {	
		}
		public void partBroughtToTop(IWorkbenchPartReference partRef) {			
		}
		public void partClosed(IWorkbenchPartReference partRef) {
			 
			if (partRef.getPart(false) instanceof PaneView) {
				PaneView paneView =  (PaneView)partRef.getPart(false);
				// Is this PaneView the parent view of the open file solution?
				if (viewInfo == paneView.getViewInfo()) {
					// Turn off solution if it is still running
					solution.close();
					// Clears only this listener's field; the static cached solution in the outer
					// class is not touched.
					solution = null;
					try {
						DVTActionManager.getDefault().removeActionProvider(viewID, ap.getProviderID());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		public void partDeactivated(IWorkbenchPartReference partRef) {
		}
		public void partHidden(IWorkbenchPartReference partRef) {
		}
		public void partInputChanged(IWorkbenchPartReference partRef) {
		}
		public void partOpened(IWorkbenchPartReference partRef) {
		} 	
		public void partVisible(IWorkbenchPartReference partRef) {
		} 	
	}

    // Displays a message dialrog to the user prompting the user to the build the project. If raw data file does not exist 
    // in the build directory the use can either ignore the dialog and hit close or browse for the raw data to open
    public String messageDialoge()
    {
      // get active shell display
      Shell shell=Display.getCurrent().getActiveShell(); 
     
      // Open dialog message that asks the user to build the project or select the raw data file
      MessageDialog messageDialog = new MessageDialog
      (shell,"Raw Data Fle",null,"Configure and run project to generate default raw data file or browse to select a raw data file.",
       MessageDialog.INFORMATION,new String[] {"Close" ," Browse"},0);
      // Button index 0 is Close and 1 is Browse. Closing the dialog without a button returns -1,
      // which is also treated as cancel.
      int answer=messageDialog.open();
      if (answer <= 0)
    	  return null;
      else
    	  return selectFile();
      
    }
    
    // prompts the user to select a raw data file
    public String selectFile()
    {
   	 // call to native dialogs, could by os specific.
   	FileDialog fileDialog=new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
   	    fileDialog.setText("Select raw data file");
   	 // Returns null when the user cancels the file dialog.
   	 return fileDialog.open();
    }


	
}
