package mellevex.actions;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.util.Helper;

import java.util.Properties;
import java.util.Vector;

public class DcActionManager {

	static {
        // check licensing before the action list is built
        try {
            // A failed check is only logged, so the class still loads.
            TabBean.checkLicense(null,true);
        } catch (IMException ime) {
            Helper.ERRORLOG("TabBean",Helper.toString(ime));
        }
	}

	static public DcAction[] getActions () {
		Vector v = new Vector();
		if (TabBean.hasLicense(128)) {
			v.add(new DcNotify());
		}
        v.add(new DcDelete());

        // skip printing if this process is a dicom process
        boolean dicomProcess = false;
        try {
            // If the device lookup fails, dicomProcess stays false, and the print and edit actions
            // are still added.
            dicomProcess = DotcomConfig.selfDevice().isDbOnly();    // dbonly = true implies dicom process
        } catch (IMException ime1) {
            Helper.DEBUG("getActions()",ime1.toString());
        }
        if (!dicomProcess) {
            v.add(new DcPrintRep());
            // license is checked but adds no action
            if (TabBean.hasLicense(4096)) {
            }
        }
		v.add(new DcForward());
		v.add(new DcRetrieve());

        // don't support editing of these objects if this process
        // is a dicom process
        if(!dicomProcess){
            v.add(new DcCompress());
            v.add(new DcCopy());
            v.add(new DcEdit());
        }

		return (DcAction[])v.toArray(new DcAction[v.size()]);
	}

	/**
	 * These fields must stay below the licensing block and above the block that fills them. Static
	 * code runs in source order, so the license check runs before getActions() is called.
	 */
	static Properties nameIndex = new Properties();
	static Properties colIDindex = new Properties();
	static {
		// Each index maps a key to a class name only. A later action with the same name or FID
		// overwrites the earlier one.
		DcAction[] actions = getActions();
		for (int i = 0; i < actions.length; i++) {
			String cname = actions[i].getClass().getName();
			nameIndex.setProperty(actions[i].getName(),cname);
			colIDindex.setProperty(actions[i].getFID(),cname);
		}
	}
	/**
	 * find action given name
	 *
	 */
	static public DcAction getActionForName (String name) {
		if (name == null) return null;
		try {
			String cname = nameIndex.getProperty(name);
			if (cname == null) return null;
			Class actionClass = Class.forName(cname);
			// Every lookup returns a new instance. Any failure, including a class with no public
			// no-arg constructor, returns null.
			return (DcAction)actionClass.newInstance();
		} catch (Throwable t) {
			return null;
		}
	}
	/**
	 * find action given collection identifier
	 *
	 */
	static public DcAction getActionForColID (String colID) {
		if (colID == null) return null;
		try {
			String cname = colIDindex.getProperty(colID);
			if (cname == null) return null;
			Class actionClass = Class.forName(cname);
			return (DcAction)actionClass.newInstance();
		} catch (Throwable t) {
			return null;
		}
	}
}
