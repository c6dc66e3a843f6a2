import com.callavo.chaos.licensing.LicenseDetails;
import com.callavo.chaos.licensing.PluginLicenseService;
import com.jp.protection.pub.License;
import com.jp.protection.pub.plugin.PluginLicense;

import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Asks LicenseDetails for the edition before and after a licence service is handed to it.
 */
public class LicenseTypeExample {

	public static void main(String[] args) {
		// Printed before any service is set, so it shows what LicenseDetails reports with none.
		System.out.println("no service: " + LicenseDetails.getLicenseType());
		LicenseDetails.setPluginLicenseService(new RefusingLicenseService());
		System.out.println("refusing service: " + LicenseDetails.getLicenseType()
				+ ", serial " + LicenseDetails.getSerialNumber());
	}
}

/**
 * Stand-in for the licence server, which is not rebuilt here: it always refuses.
 */
class RefusingLicenseService implements PluginLicenseService {

	public boolean checkLicense() {
		return false;
	}

	public boolean checkLicense(boolean remoteCheck) {
		return false;
	}

	public License getLicense(boolean remoteCheck) {
		// An empty License rather than null, the same answer the refusing proxy in
		// LicenseDetailsTest gives.
		return new License();
	}

	public int deactivateLicense(final Component parent) {
		return -1;
	}

	public Map<String, PluginLicense> getPluginLicenseMap() {
		return Collections.emptyMap();
	}

	public List<PluginLicense> getPluginLicenseList() {
		return Collections.emptyList();
	}

	public PluginLicense getPluginLicense(String pluginId) {
		// No plugin has a licence, so every lookup returns null.
		return null;
	}

	public boolean updatePluginLicense() {
		return false;
	}
}
