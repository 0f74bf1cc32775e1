/*
 * Integration tests that drive the coverage plug-in inside a running workbench. Most tests build a
 * project "demo" with C sources, a Debug folder, an out file and a raw data file, run a new
 * CodegenAction, and then check the CSV files, the solution's buffer, the table views, their tool
 * bar toggle and the coverage markers in the sources. The static CodegenAction.solution is shared
 * by all tests: setUp waits for it, and one test swaps it out and puts it back. tearDown switches
 * coloring off, closes editors and deletes the project, so each test starts from no project.
 * Results that show up later are polled with waitFor.
 */
package com.ti.dvt.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.solution.Solution;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the plug-in's jobs inside the workbench, as a user starts them. */
public class CoverageTest {

	/**
	 * Marker types that ranges() looks up by exact type; covered lines get GREEN and uncovered
	 * lines get RED.
	 */
	private static final String GREEN = "com.ti.dvt.coverage.LineCoverageMarkerGreen";
	private static final String RED = "com.ti.dvt.coverage.LineCoverageMarkerRed";
	/** CRLF line ends and an empty line 5. */
	private static final String MAIN_C = "int add(int a, int b)\r\n{\r\n\treturn a + b;\r\n}\r\n\r\nint main(void)\r\n{\r\n\treturn add(1, 2);\r\n}\r\n";

	/**
	 * Only a handle; it exists on disk only after createProject or project.create.
	 */
	private IProject project;
	private IWorkbenchPage page;

	@Before
	public void setUp() {
		// Startup has finished once the solution is open; a test that runs before that would find
		// no views to use.
		waitFor(() -> CodegenAction.solution != null);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
	}

	@After
	public void tearDown() throws Exception {
		// Showing the line coverage view can create it, which is why tearDown uses toggle() to
		// reach the action.
		CodeGenLineColorAction toggle = toggle(CodegenAction.LINE_COVERAGE);
		// Coloring is switched off only when it is on, so the next test starts from "Show
		// Coverage" with no markers.
		if (toggle.isCodeCoverageColoring()) {
			toggle.run();
		}
		page.closeAllEditors(false);
		if (project.exists()) {
			// Both flags force the delete and remove the contents on disk, so createProject can
			// reuse the name "demo".
			project.delete(true, true, null);
		}
	}

	@Test
	public void startUpOpensTheSolutionAndPutsTheToggleOnTheViews() throws Exception {
		assertNotNull(Activator.getDefault());
		assertNotNull(Activator.getDefault().getImageRegistry().get("codecoverage"));
		SubContributionItem menu = (SubContributionItem) ((WorkbenchWindow) page.getWorkbenchWindow())
				.getMenuBarManager().find("codegenMenu");
		assertNotNull(((IMenuManager) menu.getInnerItem()).find("Codegen_Code_Coverage.CodegenAction"));
		assertEquals("Show Coverage", toggle(CodegenAction.LINE_COVERAGE).getText());
	}

	@Test
	public void startUpWithoutTheSolutionLogsAndRegistersNothing() throws Exception {
		// Saves the solution and the property, so the finally block can restore them even if an
		// assertion fails.
		Solution solution = CodegenAction.solution;
		String dvt = System.getProperty("ti.dvt.dir");
		List<String> logged = new ArrayList<String>();
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		Platform.addLogListener(listener);
		try {
			// An empty temporary folder holds no solution file, so start() must fail to open it.
			System.setProperty("ti.dvt.dir", Files.createTempDirectory("nodvt").toString());
			CodegenAction.solution = null;
			Activator.getDefault().start();
			assertNull(CodegenAction.solution);
			// The whole log goes into the failure message, so the entries show when the first one
			// does not match.
			assertTrue(logged.toString(), logged.get(0).matches("Could not open .*CodeGenCoverage.sol solution"));
		} finally {
			Platform.removeLogListener(listener);
			System.setProperty("ti.dvt.dir", dvt);
			CodegenAction.solution = solution;
		}
	}

	@Test
	public void actionDecodesCompilesAndFillsTheViews() throws Exception {
		createProject("main.c 3 2\nmain.c 3 1\nmain.c 8 1\nmain.c 9 0\n");
		file("lib.cpp", "int lib()\n{\n}\n");
		new CodegenAction().run(null);

		assertTrue(project.getFile("Debug/test.prf").getLocation().toFile().exists());
		assertFalse(project.getFile("main.csv").getLocation().toFile().exists());
		assertEquals(Arrays.asList("Filename,Function,Line Number,Coverage", "main.c,add,1,NO", "main.c,add,2,NO",
				"main.c,add,3,YES", "main.c,add,4,NO", "main.c,main,6,NO", "main.c,main,7,NO", "main.c,main,8,YES",
				"main.c,main,9,NO"), Files.readAllLines(project.getFile("Debug/main.csv").getLocation().toFile().toPath()));
		// util.c and lib.cpp have no raw data, yet each still gets a CSV.
		assertTrue(project.getFile("Debug/util.csv").getLocation().toFile().exists());
		assertTrue(project.getFile("Debug/lib.csv").getLocation().toFile().exists());

		IBuffer buffer = (IBuffer) CodegenAction.solution.getDataModel().findProcessorByName("UnlimitedBuffer");
		// 14 rows: 8 for main.c, 3 for util.c and 3 for lib.cpp.
		assertEquals(14, buffer.count());
		IDataField[] record = buffer.getFormat().createRecord();
		buffer.getRecord(5, record);
		assertEquals("[main.c, add, 3, YES]", Arrays.toString(record));
		// The line number field must be numeric, not text.
		assertTrue(record[2] instanceof Number);
		assertNotNull(page.findViewReference("com.ti.dvt.ui.views.table", "CodeGen Line Coverage"));
		assertNotNull(page.findViewReference("com.ti.dvt.ui.views.table", "CodeGen Function Coverage"));
	}

	@Test
	public void compilerWarningsDoNotStallTheAction() throws Exception {
		createProject("main.c 3 2\n");
		// 3000 warning lines make a large compiler output; the test passes only if the action
		// still completes and writes warn.csv.
		file("warn.c", "#warning unused\n".repeat(3000));
		new CodegenAction().run(null);
		assertTrue(project.getFile("Debug/warn.csv").getLocation().toFile().exists());
	}

	@Test
	public void actionShowsADialogAndRunsNothingOnEachErrorPath() throws Exception {
		List<String> titles = new ArrayList<String>();
		Display display = Display.getCurrent();
		// Every 100 ms, records the title of each visible dialog and closes it, which lets each
		// blocking run return; it keeps rescheduling itself.
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof Dialog && shell.isVisible()) {
						titles.add(shell.getText());
						shell.close();
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, closer);
		try {
			// Each run fails at the next unmet precondition, in order: no project, no Debug
			// folder, no supported isaFamily, no out file, no raw data file.
			new CodegenAction().run(null);
			project.create(null);
			project.open(null);
			new CodegenAction().run(null);
			project.getFolder("Debug").create(true, true, null);
			new CodegenAction().run(null);
			setIsaFamily("C6000");
			new CodegenAction().run(null);
			file("Debug/demo.out", "");
			new CodegenAction().run(null);
		} finally {
			// A negative delay cancels the pending closer.
			display.timerExec(-1, closer);
		}
		// The titles must match the action's text exactly as it stands.
		assertEquals(Arrays.asList("No active project", "Active Project:demo does not contain a build directory",
				"Active Project:demo is not of a supported target", "Active Project:demo does not contain an out file",
				"Raw Data Fle"), titles);
		// No run got as far as writing a profile file.
		assertFalse(project.getFile("Debug/test.prf").getLocation().toFile().exists());
	}

	@Test
	public void toggleColorsTheOpenEditorsAndUncolors() throws Exception {
		createProject("main.c 3 2\nmain.c 8 1\n");
		new CodegenAction().run(null);
		IDE.openEditor(page, project.getFile("main.c"), "org.eclipse.ui.DefaultTextEditor");
		CodeGenLineColorAction toggle = toggle(CodegenAction.LINE_COVERAGE);

		toggle.run();
		assertEquals("Hide Coverage", toggle.getText());
		assertEquals("[26-40, 66-84]", ranges("main.c", GREEN));
		assertEquals("[0-21, 23-24, 42-43, 47-61, 63-64, 86-87]", ranges("main.c", RED));

		toggle.run();
		assertEquals("Show Coverage", toggle.getText());
		// IMarker.TEXT with subtypes, at depth 2 (infinite), over the whole project: turning
		// coloring off must leave no marker of either kind anywhere.
		assertEquals(0, project.findMarkers(IMarker.TEXT, true, 2).length);
	}

	@Test
	public void editorOpenedWhileColoringGetsColored() throws Exception {
		createProject("util.c 2 1\n");
		new CodegenAction().run(null);
		toggle(CodegenAction.LINE_COVERAGE).run();

		IDE.openEditor(page, project.getFile("util.c"), "org.eclipse.ui.DefaultTextEditor");
		assertEquals("[16-17]", ranges("util.c", GREEN));
		assertEquals("[0-15, 18-19]", ranges("util.c", RED));
	}

	@Test
	public void rerunWithOtherDataRecolors() throws Exception {
		createProject("main.c 3 2\n");
		new CodegenAction().run(null);
		IDE.openEditor(page, project.getFile("main.c"), "org.eclipse.ui.DefaultTextEditor");
		toggle(CodegenAction.LINE_COVERAGE).run();
		assertEquals("[26-40]", ranges("main.c", GREEN));

		// With coloring still on, a rerun with new data must move the markers without another
		// toggle.
		project.getFile("Debug/pprofout.pdat").setContents(new ByteArrayInputStream("main.c 1 1\n".getBytes()), true, false, null);
		new CodegenAction().run(null);
		// Polls because the new markers are not there yet when run() returns.
		waitFor(() -> "[0-21]".equals(ranges("main.c", GREEN)));
		assertTrue(ranges("main.c", RED).contains("26-40"));

		project.getFile("main.c").setContents(new ByteArrayInputStream(("// v2\r\n" + MAIN_C).getBytes()), true, false, null);
		project.getFile("Debug/pprofout.pdat").setContents(new ByteArrayInputStream("main.c 4 1\n".getBytes()), true, false, null);
		new CodegenAction().run(null);
		waitFor(() -> "[33-47]".equals(ranges("main.c", GREEN)));
	}

	@Test
	public void closingACoverageViewClosesTheSolutionAndRemovesItsToggle() throws Exception {
		createProject("main.c 3 2\n");
		new CodegenAction().run(null);
		assertTrue(CodegenAction.solution.isRunning());
		// Hiding one coverage view must stop the solution.
		page.hideView(page.findViewReference("com.ti.dvt.ui.views.table", "CodeGen Function Coverage"));
		assertFalse(CodegenAction.solution.isRunning());

		new CodegenAction().run(null);
		assertTrue(CodegenAction.solution.isRunning());
		// Captured before the wait, so the lambda checks that same view instance.
		IViewPart function = page.findViewReference("com.ti.dvt.ui.views.table", "CodeGen Function Coverage").getView(false);
		// After the rerun the function view loses its toggle, while the line coverage view still
		// gets one.
		waitFor(() -> function.getViewSite().getActionBars().getToolBarManager().find("CodeGenCoverage") == null);
		assertNotNull(toggle(CodegenAction.LINE_COVERAGE));
	}

	/** The project demo with two sources, the C6000 setting, its out file and the raw data. */
	private void createProject(String rawData) throws Exception {
		// Created in this order because file() needs its parent folder to exist, so Debug is made
		// before the files inside it.
		project.create(null);
		project.open(null);
		setIsaFamily("C6000");
		file("main.c", MAIN_C);
		file("util.c", "void util(void)\n{\n}\n");
		project.getFolder("Debug").create(true, true, null);
		file("Debug/demo.out", "");
		file("Debug/pprofout.pdat", rawData);
	}

	private void setIsaFamily(String family) throws Exception {
		// The target family is kept as a project-scoped preference; flush writes it to disk.
		IEclipsePreferences node = new ProjectScope(project).getNode("com.ti.ccstudio.project.core");
		node.put("isaFamily", family);
		node.flush();
	}

	private void file(String path, String content) throws Exception {
		// The true flag forces creation; the call fails if the file already exists.
		project.getFile(path).create(new ByteArrayInputStream(content.getBytes()), true, null);
	}

	/** The toggle on the tool bar of the coverage view with that compound id, once it is there. */
	private CodeGenLineColorAction toggle(String viewID) throws Exception {
		// The secondary id is everything after the last ':'; for "a:CodeGen Line Coverage" it is
		// "CodeGen Line Coverage". VIEW_VISIBLE shows the view without activating it.
		IViewPart view = page.showView("com.ti.dvt.ui.views.table", viewID.substring(viewID.lastIndexOf(':') + 1),
				IWorkbenchPage.VIEW_VISIBLE);
		waitFor(() -> view.getViewSite().getActionBars().getToolBarManager().find("CodeGenCoverage") != null);
		return (CodeGenLineColorAction) ((ActionContributionItem) view.getViewSite().getActionBars()
				.getToolBarManager().find("CodeGenCoverage")).getAction();
	}

	/** The character ranges of the markers of that type on the file, in order. */
	private String ranges(String path, String type) {
		try {
			// Exact type only, at depth 0, so only markers on this file count. They are sorted by
			// start and written as "start-end", with -1 for a missing attribute.
			return Arrays.stream(project.getFile(path).findMarkers(type, false, 0))
					.sorted(Comparator.comparingInt((IMarker m) -> m.getAttribute(IMarker.CHAR_START, -1)))
					.map(m -> m.getAttribute(IMarker.CHAR_START, -1) + "-" + m.getAttribute(IMarker.CHAR_END, -1))
					.collect(Collectors.toList()).toString();
		} catch (CoreException e) {
			// Returns the error as text, so a waitFor comparison fails instead of throwing.
			return e.toString();
		}
	}

	private static void waitFor(BooleanSupplier condition) {
		// Times out after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Handles every pending UI event before sleeping. This must run on the UI thread,
			// since Display.getCurrent() is null on any other thread.
			while (Display.getCurrent().readAndDispatch()) {
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
