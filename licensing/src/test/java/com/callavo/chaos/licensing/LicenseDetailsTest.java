/*
 * Checks that LicenseDetails reports no_edition and a null serial number both with no licence
 * service and with one that refuses. Each test sets the static service itself before asserting, so
 * the result does not depend on which test ran first.
 */
package com.callavo.chaos.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jp.protection.pub.License;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class LicenseDetailsTest {

	@Test
	public void noServiceGrantsNoEdition() {
		LicenseDetails.setPluginLicenseService(null);
		assertEquals(LicenseDetails.LicenseType.no_edition, LicenseDetails.getLicenseType());
		assertNull(LicenseDetails.getSerialNumber());
	}

	@Test
	public void refusingServiceGrantsNoEdition() {
		// a licence service that refuses: an empty licence (no holder, no serial), no plugin licences
		LicenseDetails.setPluginLicenseService((PluginLicenseService) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {PluginLicenseService.class},
				(proxy, method, args) -> method.getReturnType() == License.class ? new License() : null));
		// The proxy answers any method returning License with a new, empty License and any other
		// method with null, which gives a refusing service without writing out each interface
		// method.
		assertEquals(LicenseDetails.LicenseType.no_edition, LicenseDetails.getLicenseType());
		assertNull(LicenseDetails.getSerialNumber());
	}
}
