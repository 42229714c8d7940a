package tj.orgimport.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Region;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import tj.orgimport.stub.StandInPortal;

public class OrgimportPortletTest {

	private OrgimportPortlet portlet;

	@Before
	public void start() throws Exception {
		// start() resets admin to true and clears the regions, the organizations and the Vbk
		// table, so no state carries over from an earlier test.
		portlet = StandInPortal.start();
	}

	@Test
	public void doRegionAddsEveryRegion() throws Exception {
		StandInPortal.action(portlet, "doRegion");
		List<Region> regions = new ArrayList<>(StandInPortal.regions.values());
		assertEquals(72, regions.size());
		// Index 1 is the second region added, because the map keeps insertion order.
		assertTrue(regions.get(1).getName().startsWith("rayon-"));
		for (Region region : regions) {
			assertEquals(205L, region.getCountryId());
			// Every name must be lower-case Latin words joined by single hyphens, so no Cyrillic
			// or other characters may be left in it.
			assertTrue(region.getName(), region.getName().matches("[a-z]+(-[a-z]+)*"));
		}
	}

	@Test
	public void districtsAndOtherEntriesAreNumberedByTheirOwnCounters() throws Exception {
		StandInPortal.action(portlet, "doRegion");
		Map<String, Integer> last = new HashMap<>();
		for (Region region : StandInPortal.regions.values()) {
			String[] code = region.getRegionCode().split("-");
			// A code has the form PREFIX-n, and its prefix is R exactly when the name marks a
			// district, whether rayon comes first or last.
			assertEquals(code[0].equals("R"), region.getName().startsWith("rayon-") || region.getName().endsWith("-rayon"));
			// merge returns the updated count, so each prefix is checked to count from 1 on its
			// own: regions R, SH, R must get R-1, SH-1, R-2.
			int number = last.merge(code[0], 1, Integer::sum);
			assertEquals(String.valueOf(number), code[1]);
		}
		// Both prefixes must occur and no other.
		assertEquals(new HashSet<>(Arrays.asList("R", "SH")), last.keySet());
	}

	@Test
	public void doOrgAuthorityAddsAndRenamesEachRow() throws Exception {
		StandInPortal.load(Arrays.asList("25601001;ru1;tj1", "26002001;ru2;tj2"));
		StandInPortal.action(portlet, "doRegion");
		StandInPortal.action(portlet, "doOrgAuthority");
		List<Long> regionIds = new ArrayList<>(StandInPortal.regions.keySet());
		List<Organization> organizations = new ArrayList<>(StandInPortal.organizations.values());
		assertEquals(2, organizations.size());
		Organization first = organizations.get(0);
		assertEquals("25601001_ru1", first.getName());
		assertEquals("tj1", first.getComments());
		assertEquals(ImportConstatnts.CONTRACTING_AUTHORITY, first.getType());
		// Code prefix 256 is expected to select the first region added.
		assertEquals((long) regionIds.get(0), first.getRegionId());
		assertEquals(205L, first.getCountryId());
		assertEquals("26002001_ru2", organizations.get(1).getName());
	}

	@Test
	public void eachCodePrefixSelectsItsRegionAndAnUnknownOneNone() throws Exception {
		List<String> rows = new ArrayList<>();
		for (long kod : portlet.kodVbk) {
			// %03d pads the kod to three digits before 99 is appended, so kod 5 gives the row
			// 00599. substring(0, 3) below then recovers 005 from the organization's name.
			rows.add(String.format("%03d99;ru;tj", kod));
		}
		rows.add("99999;ru;tj");
		StandInPortal.load(rows);
		StandInPortal.action(portlet, "doRegion");
		StandInPortal.action(portlet, "doOrgAuthority");
		List<Long> regionIds = new ArrayList<>(StandInPortal.regions.keySet());
		Map<String, Long> regionOfCode = new HashMap<>();
		StandInPortal.organizations.values().forEach(o -> regionOfCode.put(o.getName().substring(0, 3), o.getRegionId()));
		for (int i = 0; i < portlet.kodVbk.length; i++) {
			// The organization for the i-th kodVbk prefix must point at the i-th region added.
			assertEquals(regionIds.get(i), regionOfCode.get(String.format("%03d", portlet.kodVbk[i])));
		}
		// The prefix 999 is absent from kodVbk, so its organization must get region id 0.
		assertEquals(0L, (long) regionOfCode.get("999"));
	}

	@Test
	public void aRowWhoseAddFailsIsSkippedAndNotRenamed() throws Exception {
		Organization held = OrganizationLocalServiceUtil.addOrganization(1, 0, "25601001", "", 0, 205, 12017, "held", true, null);
		StandInPortal.load(Arrays.asList("25601001;ru1;tj1", "26002001;ru2;tj2"));
		StandInPortal.action(portlet, "doOrgAuthority");
		List<Organization> organizations = new ArrayList<>(StandInPortal.organizations.values());
		// The held organization plus the second row make two; the first row must add nothing.
		assertEquals(2, organizations.size());
		assertEquals("25601001", held.getName());
		assertEquals("held", held.getComments());
		assertEquals("26002001_ru2", organizations.get(1).getName());
		assertEquals("tj2", organizations.get(1).getComments());
	}

	@Test
	public void aUserWithoutTheRightsIsRefusedAndNothingIsAdded() throws Exception {
		StandInPortal.load(Arrays.asList("25601001;ru1;tj1"));
		StandInPortal.admin = false;
		assertTrue(SessionErrors.contains(StandInPortal.action(portlet, "doRegion"), PrincipalException.MustBeOmniadmin.class));
		assertTrue(SessionErrors.contains(StandInPortal.action(portlet, "doOrgAuthority"), PrincipalException.MustHavePermission.class));
		assertTrue(StandInPortal.regions.isEmpty());
		assertTrue(StandInPortal.organizations.isEmpty());
	}

	@Test
	public void renderingIncludesTheView() throws Exception {
		// /view.jsp is the view-template init parameter that start() configures.
		assertEquals("/view.jsp", StandInPortal.render(portlet));
	}
}
