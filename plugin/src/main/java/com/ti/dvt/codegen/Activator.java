package com.ti.dvt.codegen;

import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ui.views.DVTActionManager;
import com.ti.dvt.ui.views.IActionProvider;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.IViewConstants;
import com.ti.dvt.ui.views.IViewInfo;
import com.ti.dvt.ui.views.core.PaneInfo;
import com.ti.dvt.ui.views.core.PaneView;
import com.ti.dvt.ui.views.core.ViewManager;
import com.ti.dvt.util.install.Install;
import com.ti.util.ui.PartManager;

import java.lang.reflect.Field;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

	/** Plugin id */
	public static final String PLUGIN_ID = "Codegen_Code_Coverage";

	/** The shared instance */
	private static Activator plugin;

	/** Icons directory */
	private static final String iconDir = "icons/";

	/** Icons extension */
	private static final String iconExt = ".gif";

	/** view id separator */
	private static final String VIEW_ID_SEP = ":";

	/**
	 * The constructor.
	 */
	public Activator() {
		// The result is discarded; the call only makes sure the core plug-in class is loaded
		// before this plug-in is used.
		com.ti.dvt.core.Activator.getDefault();
	}

	/**
	 * This method is called upon plug-in activation.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault returns null until the bundle is
		// fully started and again after stop.
		plugin = this;
	}

	/**
	 * This method is called when the plug-in is stopped.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path.
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Needs getDefault to be non-null, so this only works between start and stop.
		return AbstractUIPlugin.imageDescriptorFromPlugin(getDefault()
				.getBundle().getSymbolicName(), path);
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		try {
			// Every public String constant in IViewConstants whose name ends in "_IMAGE" is
			// registered under its value and loaded from icons/<value>.gif. For example, a value
			// "run" loads "icons/run.gif". A reflection failure stops the loop and leaves the
			// registry partly filled.
			Field[] fields = IViewConstants.class.getFields();
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getType() == String.class
						&& fields[i].getName().endsWith("_IMAGE")) {
					// The constants are static, so a null receiver is enough for Field.get.
					String value = fields[i].get(null).toString();
					reg.put(value,
							getImageDescriptor(iconDir + value + iconExt));
				}
			}
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

	}

	/*
	 * This is the start method that is executed when the DVT software is loaded
	 */
	public void start() {
		// The solution is opened once and shared through the static CodegenAction.solution. If it
		// cannot be opened, no action is registered and no view is reclaimed.
		if (CodegenAction.solution == null) {
			SolutionManager solMgr = SolutionManager.getDefault();
			String solutionpath = Install.getDVTDirectory() + CodegenAction.CODEGEN_SOLUTION_PATH + "CodeGenCoverage.sol";
			CodegenAction.solution = solMgr.openSolution(solutionpath);
			if (CodegenAction.solution == null) {
				Logger.error("Could not open " + solutionpath + " solution");
				return;
			} 
		}

		//
		// Create CodeGenLineColorAction which toggles coloring marker in
		// the Code Editor and associate it with the Line Coverage View
		//
		CodeGenLineColorAction codeGenLineColorAction = new CodeGenLineColorAction();
		codeGenLineColorAction.setImageDescriptor(Activator.getImageDescriptor("icons/codecoverage.gif"));
		codeGenLineColorAction.setText("Show Coverage");
		codeGenLineColorAction.setToolTipText("Highlight coverage info in editor");
		codeGenLineColorAction.setId("CodeGenCoverage" );
		codeGenLineColorAction.setSol(CodegenAction.solution);

		// One provider, and so one toggle action, is shared by both coverage views. Clicking it in
		// either view flips the same coloring state.
		IActionProvider ap = DVTActionManager.createActionProvider(
				new Action[] { codeGenLineColorAction }, "CodeGenCoverage",
				"Auto Fit", null, IActionProvider.TOOL_BAR_MENU, 0, null);

		try {
			// Associate the Line Coverage View with the Coloring Action
			DVTActionManager.getDefault().registerActions( CodegenAction.LINE_COVERAGE,      ap);
			DVTActionManager.getDefault().registerActions( CodegenAction.FUNCTION_COVERAGE,  ap);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Closing a coverage view closes the solution and removes the toggle from that view.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				for (String viewID : new String[] { CodegenAction.LINE_COVERAGE, CodegenAction.FUNCTION_COVERAGE }) {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().addPartListener(
							new CodegenAction().new OpenFilePartListener(CodegenAction.solution,
									CodegenAction.solution.getViewModel().getViewInfo(viewID), viewID, ap));
				}
			}
		});

		//
		// Reclaim the Line Coverage view and set the view title
		//
		viewReclaim(  CodegenAction.LINE_COVERAGE        );
		viewReclaim(  CodegenAction.FUNCTION_COVERAGE    );
	}

	/**
	 * Instantiates every view on the active page whose primary id equals primaryId.
	 */
	public static void restoreViewsByPrimaryId(String primaryId) {
        IWorkbenchPage page = PartManager.getActivePage();
        IViewReference[] viewReferences = page.getViewReferences();
        for( int i = 0; i < viewReferences.length; i++ ) {
            String viewID = ViewManager.extractPrimaryId(viewReferences[i].getId());
            if( viewID.equals(primaryId ) ) {
                viewReferences[i].getView( true );
            }
        }
    }

	/**
	 * Returns the id of the first view whose title equals viewName, or null if none matches.
	 */
	public static String findViewIDByViewName(Solution solution, String viewName) {
        String[] ids = solution.getViewModel().getViewIDs();
        for( String id : ids ) {
        	 IViewInfo viewInfo = solution.getViewModel().getViewInfo( id );
        	 if( viewInfo.getTitle().equals(viewName) ) {
        	    return id;
        	 }
        }
        return null;
    }
	
	/*
	 * Reclaim view.  View title, viewID will be set
	 * param viewID identifies the view 
	 */
	private void viewReclaim( final String viewID ) {
		// earlyStartup calls start on a background thread, so the workbench views are touched only
		// from the UI thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Reclaim the Line Coverage View
				IViewPart viewPart = getView( extractPrimaryId(viewID), extractSecondaryId(viewID) );
				if (viewPart instanceof PaneView) {
					PaneView paneView = (PaneView) viewPart;
					paneView.setSolutionBased(true);
					paneView.registerModel();   
					paneView.setViewTitle( extractSecondaryId(viewID) );
					// Load any properties associated view
					IPane pane = paneView.getPane();
					// The pane info is looked up with the full compound id, not the primary id
					// alone.
					PaneInfo paneInfo = (PaneInfo)CodegenAction.solution.getViewModel().getViewInfo( viewID ).getPaneInfo( viewID );
					paneInfo.initPane(pane);
					pane.setID( viewID );
					pane.init( paneView );
					pane.loadProperties();		
				}
			}

			public IViewPart getView(String id, String secId) {
				for (IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench()
						.getWorkbenchWindows()) {
					IWorkbenchPage page = workbenchWindow.getActivePage();
					// The search ends at the first window without an active page, even if later
					// windows have one.
					if (page == null) {
						return null;
					}
					IViewReference[] viewReferences = page
							.getViewReferences();
					for (int i = 0; i < viewReferences.length; i++) {
						String primaryId = ViewManager.extractPrimaryId(viewReferences[i].getId());
						String secondaryId = viewReferences[i].getSecondaryId();
						if (primaryId.equals(id) && secondaryId.equals(secId)) {
							return viewReferences[i].getView(true);
						}
					}
				}
				return null;
			}
		});
	}

	/*
	 * The viewID is divided as follows: mainID + ":" + secondaryID.
	 * Returns the mainID, or the whole id if there is no separator.
	 */
	private static String extractPrimaryId(String compoundId) {
		// The last separator is used, so "a:b:c" gives primary "a:b" and secondary "c".
		// extractSecondaryId must split at the same place.
		int i = compoundId.lastIndexOf(VIEW_ID_SEP);
		if (i == -1) {
			return compoundId;
		}
		return compoundId.substring(0, i);
	}

	/**
	 * Returns the secondaryID, or null if there is no separator.
	 * 
	 * @see #extractPrimaryId
	 */
	private static String extractSecondaryId(String compoundId) {
		int i = compoundId.lastIndexOf(VIEW_ID_SEP);
		if (i == -1) {
			return null;
		}
		return compoundId.substring(i + 1);
	}
}
