package com.ti.dvt.codegen;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.solution.Solution;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * Toolbar toggle that adds or removes green and red coverage markers in open workspace text
 * editors. The data comes from the "UnlimitedBuffer" processor of the solution passed to setSol.
 */
public class CodeGenLineColorAction extends Action {

	/** Coverage information stored with as solution info. */
	static class CodeGenCodeCoverageInfo {
		/** line coverage Buffer/Channel */
		public IBuffer lineCoverageBuffer;
		/** line coverage descriptor */
		public IChannelDescriptor channelDescriptor;
		/** index of the file name column in the buffer/channel */
		public int fileNameColumnIndex = -1;
		/** index of the line number column in the buffer/channel */
		public int lineNumberColumnIndex = -1;
		/** index of the coverage column in the buffer/channel */
		public int coverageColumnIndex = -1;

		/**
		 * map of coloring markers. The key consists of the file name and the
		 * line number. It is used to prevent double markers
		 */
		public HashMap<String, IMarker> fileline2MarkerMap = new HashMap<String, IMarker>();

		/** map between file name and line/char range structure */
		public HashMap<String, ArrayList<LineCharRange>> file2LineCharRangeMap = new HashMap<String, ArrayList<LineCharRange>>();
	};

	/** a relationship between solution and code coverage information  */
	HashMap<Solution, CodeGenCodeCoverageInfo> Solution2CodeGenCodeCoverageInfoMap = new HashMap<Solution, CodeGenCodeCoverageInfo>();

	/* contains char start and end coordinates */
	public static class LineCharRange {
		private int start;
		private int end;

		public LineCharRange(int a, int b) {
			start = a;
			end = b;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}
	};

	private CodeGenCodeCoverageInfo codeGenCodeCoverageInfo = null;

	/**
	 * Only GREEN and RED produce markers. highlight compares colors by reference, so an equal but
	 * separate RGB instance creates no marker.
	 */
	public static RGB YELLOW = new RGB(255, 255, 164);
	public static RGB GREEN = new RGB(159, 255, 184);
	public static RGB RED = new RGB(255, 145, 145);
	public static String FILENAME_FIELD = "Filename";
	public static String LINE_NUMBER_FIELD = "Line Number";
	public static String COVERAGE_FIELD_NAME = "Coverage";

	HashMap coloredFiles = new HashMap();
	// Callback associated with buffer/channel which the editor
	// will be notified whenever the buffer/channel is reset
	IBuffer.IResetEvent resetEvent = null; // callback

	boolean coloringState = false;
	Solution sol = null;
	PartListener partListener = null;
	PerspectiveListener perspectiveListener = null;

	/**
	 * The state variable set when 'Show Coverage' is clicked. It also set
	 * when 'Hide Coverage' is clicked.
	 */
	public boolean isCodeCoverageColoring() {
		return coloringState;
	}

	/**
	 * The state variable set when 'Show Coverage' is clicked. It also set
	 * when 'Hide Coverage' is clicked.
	 */
	public void setCodeCoverageColoring(boolean coverageColoring) {
		coloringState = coverageColoring;
	}

	/*
	 * The toggle code color button was pressed
	 */
	@Override
	public void run() {
		if (!isCodeCoverageColoring()) {
			turnON();
		} else {
			turnOFF();
		}
	}

	/*
	 * Turn on coloring
	 */
	public void turnON() {

		setCodeCoverageColoring(true);
		setImageDescriptor(Activator
				.getImageDescriptor("icons/toggle_codecoverage.gif"));
		setText("Hide Coverage");

		// Without a solution from setSol, only the label and icon change.
		if (codeGenCodeCoverageInfo != null) {
			addResetEventListener();
			addPartAndPerspectiveListeners();
			refreshCodeColors();
		}
	}

	/*
	 * Turn off coloring
	 */
	public void turnOFF() {

		setCodeCoverageColoring(false);
		setImageDescriptor(Activator
				.getImageDescriptor("icons/codecoverage.gif"));
		setText("Show Coverage");
		// Without a solution from setSol, only the label and icon change, as in turnON.
		if (codeGenCodeCoverageInfo == null) {
			return;
		}
		// Removed the part, perspective and reset listeners as they are no longer needed
		// The listeners will be added again when coloring is turned on
		Activator.getDefault().getWorkbench().getActiveWorkbenchWindow()
				.getPartService().removePartListener(partListener);
		Activator.getDefault().getWorkbench().getActiveWorkbenchWindow()
				.removePerspectiveListener(perspectiveListener);
		codeGenCodeCoverageInfo.lineCoverageBuffer.removeResetEventListener(resetEvent);
		// Cleared so that the next turnON creates and registers new listeners.
		// addPartAndPerspectiveListeners only adds a listener when its field is null.
		partListener = null;
		perspectiveListener = null;
		// With coloringState false, this refresh only removes markers.
		refreshCodeColors();
	}

	/*
	 * Associate part and perspective listeners with this action. These
	 * listeners will be notified whenever a part is opened and when the used
	 * perspective is changed
	 */
	private void addPartAndPerspectiveListeners() {
		if (sol != null && codeGenCodeCoverageInfo.lineCoverageBuffer != null) {
			if (partListener == null) {
				partListener = new PartListener();
				Activator.getDefault().getWorkbench().getActiveWorkbenchWindow()
						.getPartService().addPartListener(partListener);
			}

			if (perspectiveListener == null) {
				perspectiveListener = new PerspectiveListener();
				Activator.getDefault().getWorkbench().getActiveWorkbenchWindow()
						.addPerspectiveListener(perspectiveListener);
			}
		}
	}

	/*
	 * The notifier for the associated to filling the buffer/channel with data
	 * will notify the Code editor to refresh
	 */
	private void addResetEventListener() {
		resetEvent = new IBuffer.IResetEvent() {

			// Reset notifications may arrive off the UI thread, so the refresh is posted to the
			// display. Nothing is posted once the display is disposed.
			public void onReset() {
				Display display = PlatformUI.getWorkbench().getDisplay();
				if (display == null || display.isDisposed()) {
					return;
				}

				display
						.asyncExec(new Runnable() {
							public void run() {
								refreshCodeColors();
							}
						});
			}
		};
		codeGenCodeCoverageInfo.lineCoverageBuffer
				.addResetEventListener(resetEvent);
	}

	/*
	 * Load the line information from the channel and set the coloring markers
	 */
	public void refreshCodeColors() {
		// Assumes setSol was called with a non-null solution; otherwise codeGenCodeCoverageInfo is
		// null.
		if (codeGenCodeCoverageInfo.lineCoverageBuffer == null) {
			return;
		}

		for (IWorkbenchWindow w : PlatformUI.getWorkbench()
				.getWorkbenchWindows()) {
			for (IWorkbenchPage p : w.getPages()) {
				for (IEditorReference r : p.getEditorReferences()) {
					// Editors not yet restored are skipped. PartListener recolors when one of them
					// opens.
					IEditorPart part = r.getEditor(false);
					File filetoOpen = null;
					IEditorInput ei = null;
					IResource resource = null;
					if (part instanceof TextEditor) {
						TextEditor te = (TextEditor) part;
						ei = te.getEditorInput();
						if (ei instanceof FileStoreEditorInput) {
							// Files outside the workspace are not colored
						} else {
							resource = ResourceUtil.getResource(ei);
							if (resource != null) {
								URI editorPathURI = resource.getLocationURI();
								if (editorPathURI != null) {
									filetoOpen = new File(editorPathURI);
									if (filetoOpen != null) {
										if (coloringState) {

											// Old markers go first because highlight skips any
											// line whose key is already in the map. Without this,
											// changed coverage would never be shown.
											uncolor(codeGenCodeCoverageInfo,
													te, filetoOpen);
											color(codeGenCodeCoverageInfo, te,
													filetoOpen, resource);
										} else {

											uncolor(codeGenCodeCoverageInfo,
													te, filetoOpen);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/*
	 * remove the markers (highlighting) on the TextEditor.
	 */
	private static void uncolor(CodeGenCodeCoverageInfo codeCoverageInfo,
			TextEditor textEditor, File editorFile) {
		IMarker marker = null;

		// Check if the file is being tracked
		Iterator<String> it = codeCoverageInfo.fileline2MarkerMap.keySet()
				.iterator();
		String editorAbsoluteFileName = editorFile.getAbsolutePath();

		// Find the keys that contain the file path,line number key set
		ArrayList<String> textEditorRelatedKeys = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			// Keys are the absolute path followed by the line number, so this file's keys are its
			// path followed by digits alone. "/src/a.cpp12" is not a key of "/src/a.c".
			if (key.startsWith(editorAbsoluteFileName)
					&& key.substring(editorAbsoluteFileName.length()).matches("\\d+")) {
				textEditorRelatedKeys.add(key);
			}

		}

		// Keys are collected first and removed here, so the map is not changed while its key set
		// is being iterated.
		for (Object keyTemp : textEditorRelatedKeys) {
			marker = codeCoverageInfo.fileline2MarkerMap.get(keyTemp);
			codeCoverageInfo.fileline2MarkerMap.remove(keyTemp);
			try {
				marker.delete();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		// The file may have been edited, so its line ranges are read again when it is next colored.
		codeCoverageInfo.file2LineCharRangeMap.remove(editorAbsoluteFileName);
	}

	/*
	 * Set a coloring marker on the TextEditor
	 */
	private static void color(CodeGenCodeCoverageInfo codeCoverageInfo,
			TextEditor textEditor, File editorFile, IResource resource) {

		IBuffer buf = codeCoverageInfo.lineCoverageBuffer;
		if (codeCoverageInfo.channelDescriptor == null
				|| codeCoverageInfo.fileNameColumnIndex == -1
				|| codeCoverageInfo.lineNumberColumnIndex == -1
				|| codeCoverageInfo.coverageColumnIndex == -1) {
			return;
		}

		try {
			IDataField[] recordData = codeCoverageInfo.channelDescriptor
					.createRecord();

			// Iterate through all the entries in the buffer (line coverage
			// records)
			int count = codeCoverageInfo.lineCoverageBuffer.count();

			// Records are matched when their file name ends with the editor's bare file name.
			// Same-named files in different directories therefore all receive the record's lines.
			String textEditorFileName = editorFile.getName();

			for (int k = 0; k < count; ++k) {
				// The same recordData array is refilled for every record.
				buf.getRecord(k, recordData);
				// The file name is stored as a string in the Label field in the
				// IDataField
				if (recordData[codeCoverageInfo.fileNameColumnIndex] instanceof Label) {
					// Check if the file record being processed contains the same
					// name as the current TextEditor
					String filenameFromBuffer = recordData[codeCoverageInfo.fileNameColumnIndex]
							.toString();
					if (filenameFromBuffer != null
							&& filenameFromBuffer.endsWith(textEditorFileName)) {

						// Get the Line Number field from the record
						int lineNumberFromBuffer = ((Number) recordData[codeCoverageInfo.lineNumberColumnIndex])
								.intValue();
						RGB value = CodeGenLineColorAction.RED;

						// Covered lines are green, all others red
						if (recordData[codeCoverageInfo.coverageColumnIndex] instanceof Label) {
							if ("YES".equals(recordData[codeCoverageInfo.coverageColumnIndex]
									.toString())) {
								value = CodeGenLineColorAction.GREEN;
							} else {
								value = CodeGenLineColorAction.RED;
							}
						}
						highlight(codeCoverageInfo, resource, editorFile,
								lineNumberFromBuffer, value);

					}

				}
			}
		} catch (Exception e) {
			;
		}
	}

	private static void highlight(
			CodeGenCodeCoverageInfo codeCoverageSolutionInfo,
			IResource resource, File editorFile, int line, RGB color) {

		IMarker marker;
		String filenameAbsolute = editorFile.getAbsolutePath();

		// No separator is used: "/src/a.c" and line 12 give the key "/src/a.c12".
		String key = filenameAbsolute + line;
		if (!codeCoverageSolutionInfo.fileline2MarkerMap.containsKey(key)) {

			try {

				int[] range = new int[2];
				calculateLineCharRange(codeCoverageSolutionInfo,
						filenameAbsolute, line, range);

				// Did not find the row and character range (end 0), or the line is empty (end -1).
				// Line 1 starts at 0, so only the end tells.
				if (range[1] <= 0) {
					return;
				}

				if (color == CodeGenLineColorAction.GREEN) {
					marker = resource
							.createMarker("com.ti.dvt.coverage.LineCoverageMarkerGreen");
				} else if (color == CodeGenLineColorAction.RED) {
					marker = resource
							.createMarker("com.ti.dvt.coverage.LineCoverageMarkerRed");
				} else {
					return;
				}

				// Indicate the start character and end character positions
				marker.setAttribute(IMarker.CHAR_START, range[0]);
				marker.setAttribute(IMarker.CHAR_END, range[1]);
				codeCoverageSolutionInfo.fileline2MarkerMap.put( key, marker);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Calculate the start and end character position in order to place the
	 * marker screen position
	 */
	private static void calculateLineCharRange(
			CodeGenCodeCoverageInfo codeCoverageSolutionInfo,
			String filenameAbsolute, int line, int[] range) {
		if (!codeCoverageSolutionInfo.file2LineCharRangeMap
				.containsKey(filenameAbsolute)) {
			// Entry 0 is a placeholder, so the list index equals the 1-based line number.
			LineCharRange lcr = new LineCharRange(-1, -1);
			ArrayList<LineCharRange> line_char_info_array = new ArrayList<LineCharRange>();
			line_char_info_array.add(lcr);
			try {
				FileInputStream fileinputstream = new FileInputStream(
						filenameAbsolute);
				// Offsets are counted in bytes. They match editor character offsets only where
				// every character is one byte.
				int numberBytes = fileinputstream.available();
				byte bytearray[] = new byte[numberBytes];

				fileinputstream.read(bytearray);

				int char_start = 0;
				int char_end = 0;
				boolean line_end = true;

				// Carriage returns are skipped. Each line keeps the offset of its first byte
				// and one past its last non-CR byte. For "ab\r\ncd\n" this gives line 1 = [0,2)
				// and line 2 = [4,6). Empty lines get (-1,-1), and a final line with no '\n' gets
				// no entry.
				for (int i = 0; i < numberBytes; ++i) {
					// DOS carriage return nullified by line end below
					if (bytearray[i] == '\r') {
						continue;
					}

					if (bytearray[i] == '\n') {

						// if line end consecutive, no characters on line, leave
						// room for line end
						if (line_end) {
							lcr = new LineCharRange(-1, -1);
						} else {
							lcr = new LineCharRange(char_start, char_end);
							line_end = true;
						}
						line_char_info_array.add(lcr);
					} else {

						// set position of first character on line
						if (line_end) {
							char_end = char_start = i;
							line_end = false;
						}
						++char_end;

					}

				}

				fileinputstream.close();

				// The ranges are cached per absolute path. After a read failure nothing is cached,
				// so the next call reads the file again.
				codeCoverageSolutionInfo.file2LineCharRangeMap.put(
						filenameAbsolute, line_char_info_array);

			} catch (Exception e1) {
				;
			}
		}

		try {

			/*
			 * Line Char Info ArrayList starts at line 1. line entry at 0 has no
			 * character info
			 */
			range[0] = codeCoverageSolutionInfo.file2LineCharRangeMap.get(
					filenameAbsolute).get(line).getStart();
			range[1] = codeCoverageSolutionInfo.file2LineCharRangeMap.get(
					filenameAbsolute).get(line).getEnd();

		} catch (Exception e) {
		}
	}

	/*
	 * Refreshes the coverage markers whenever a TextEditor is opened
	 */
	class PartListener implements IPartListener2 {
		public void partActivated(IWorkbenchPartReference partRef) {
		}

		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		public void partClosed(IWorkbenchPartReference partRef) {
		}

		public void partDeactivated(IWorkbenchPartReference partRef) {
		}

		public void partHidden(IWorkbenchPartReference partRef) {
		}

		public void partInputChanged(IWorkbenchPartReference partRef) {
		}

		/**
		 * Any text editor opening recolors every open editor, not just the new one.
		 */
		public void partOpened(IWorkbenchPartReference workbenchPartRef) {
			IWorkbenchPart part = workbenchPartRef.getPart(false);
			if (part != null && part instanceof TextEditor) {
				if (isCodeCoverageColoring()) {
					refreshCodeColors();
				}
			}
		}

		public void partVisible(IWorkbenchPartReference partRef) {
		}
	}

	class PerspectiveListener implements IPerspectiveListener {

		public void perspectiveActivated(final IWorkbenchPage page,
				final IPerspectiveDescriptor perspective) {
			IEditorReference[] editorReferences = page.getEditorReferences();
			for (int i = 0; i < editorReferences.length; i++) {
				// Editors not yet restored are skipped, as in refreshCodeColors.
				final IEditorPart ep = editorReferences[i].getEditor(false);
				if (ep instanceof TextEditor) {
					if (isCodeCoverageColoring()) {
						refreshCodeColors();
					}
				}
			}
		}

		public void perspectiveChanged(IWorkbenchPage page,
				IPerspectiveDescriptor perspective, String changeId) {
			IEditorReference[] editorReferences = page.getEditorReferences();
			for (int i = 0; i < editorReferences.length; i++) {
				final IEditorPart ep = editorReferences[i].getEditor(false);
				if (ep instanceof TextEditor) {
					if (isCodeCoverageColoring()) {
						refreshCodeColors();
					}
				}
			}
		}
	};

	private class KeySet {
		StyledText te = null;
		int lineNumber = 0;

		public KeySet(StyledText t, int lineN) {
			te = t;
			lineNumber = lineN;
		}
	};

	/** Returns the solution providing the coverage data. */
	public Solution getSol() {
		return sol;
	}

	/** Sets the solution and looks up its line coverage buffer and columns. */
	public void setSol(Solution sol) {
		this.sol = sol;
		if (sol != null) {
			// Each call starts a new info object. The markers already shown stay tracked, so the
			// next refresh or turnOFF still removes them.
			CodeGenCodeCoverageInfo previous = codeGenCodeCoverageInfo;
			codeGenCodeCoverageInfo = new CodeGenCodeCoverageInfo();
			if (previous != null) {
				codeGenCodeCoverageInfo.fileline2MarkerMap = previous.fileline2MarkerMap;
			}
			codeGenCodeCoverageInfo.lineCoverageBuffer = (Buffer) sol
					.getDataModel().findProcessorByName("UnlimitedBuffer");
			IChannelDescriptor fmt = codeGenCodeCoverageInfo.lineCoverageBuffer
					.getFormat();
			// With no format, the column indexes stay -1, so color() never places markers.
			if (fmt != null) {
				try {
					codeGenCodeCoverageInfo.channelDescriptor = fmt;
					codeGenCodeCoverageInfo.fileNameColumnIndex = fmt
							.findField(FILENAME_FIELD);
					codeGenCodeCoverageInfo.lineNumberColumnIndex = fmt
							.findField(LINE_NUMBER_FIELD);
					codeGenCodeCoverageInfo.coverageColumnIndex = fmt
							.findField(COVERAGE_FIELD_NAME);
				} catch (Exception e) {
				}
			}
		}
	}

}
