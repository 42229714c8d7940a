/*
 * Portlet whose two action methods load regions and then contracting-authority organizations built
 * from Vbk rows. doRegion walks REGIONS and adds each entry as a region with a generated R-n or
 * SH-n code. doOrgAuthority maps the first three digits of each Vbk code through kodVbk to a
 * REGIONS index, rebuilds that entry's code with regioncode and looks the region up. doRegion must
 * therefore run first, or organizations are created without a region. REGIONS and kodVbk are
 * shared state that must stay index-aligned, and both code generators depend on the order of the
 * array.
 */
package tj.orgimport.portlet;

import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.OrganizationConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.RegionServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.permission.PortalPermissionUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import tj.vbk.model.Vbk;
import tj.vbk.service.VbkLocalServiceUtil;

@Component(
	immediate = true,
	property = {
		"com.liferay.portlet.display-category=Import",
		"com.liferay.portlet.instanceable=true",
		"javax.portlet.display-name=Organization Import Portlet",
		"javax.portlet.name=OrgImport",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user"
	},
	service = Portlet.class
)
public class OrgimportPortlet extends MVCPortlet {
 	
	// Order matters here. The R- and SH- codes are positional counters over this array, so
	// inserting, removing or reordering an entry changes the codes of every later entry and breaks
	// lookups of regions already added.
	final String []REGIONS = {"\u00c4\u00f3\u00f8\u00e0\u00ed\u00e1\u00e5",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00c8\u00f1\u00ec\u00ee\u00e8\u00eb\u00e8 \u00d1\u00ee\u00ec\u00ee\u00ed\u00e8",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00d1\u00e8\u00ed\u00ee",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00d8\u00ee\u00f5\u00ec\u00e0\u00ed\u00f1\u00f3\u00f0",
			"\u00c2\u00e0\u00f0\u00e7\u00ee\u00e1\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c2\u00e0\u00f5\u00e4\u00e0\u00f2",
			"\u00cd\u00f3\u00f0\u00e0\u00e1\u00e0\u00e4\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d0\u00e0\u00f8\u00f2\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d0\u00ee\u00e3\u00f3\u00ed", "\u00d0\u00e0\u00e9\u00ee\u00ed \u00d0\u00f3\u00e4\u00e0\u00ea\u00e8",
			"\u00d2\u00e0\u00e2\u00e8\u00eb\u00e4\u00e0\u00f0\u00e8\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d2\u00e0\u00e4\u00e6\u00e8\u00ea\u00e0\u00e1\u00e0\u00e4\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d2\u00f3\u00f0\u00f1\u00f3\u00ed\u00e7\u00e0\u00e4\u00e5",
			"\u00d4\u00e0\u00e9\u00e7\u00e0\u00e1\u00e0\u00e4\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c3\u00e8\u00f1\u00f1\u00e0\u00f0\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c4\u00e6\u00e8\u00f0\u00e3\u00e0\u00f2\u00e0\u00eb\u00fc\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d8\u00e0\u00f5\u00f0\u00e8\u00ed\u00e0\u00e2\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d5\u00ee\u00f0\u00ee\u00e3",
			"\u00c2\u00e0\u00ed\u00e4\u00e6\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c4\u00e0\u00f0\u00e2\u00e0\u00e7\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c8\u00f8\u00ea\u00e0\u00f8\u00e8\u00ec\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00cc\u00f3\u00f0\u00e3\u00e0\u00e1\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d0\u00ee\u00f8\u00f2\u00ea\u00e0\u00eb\u00e8\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d0\u00f3\u00f8\u00e0\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d8\u00f3\u00e3\u00ed\u00e0\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d1\u00d3\u00c3\u00c4", "\u00d5\u00f3\u00e4\u00e6\u00e0\u00ed\u00e4",
			"\u00c0\u00e9\u00ed\u00e8\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c0\u00f8\u00f2\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00c1\u00ee\u00e1\u00ee\u00e4\u00e6\u00ee\u00ed\u00e0 \u00c3\u00e0\u00f4\u00f3\u00f0\u00ee\u00e2\u00e0",
			"\u00c3\u00e0\u00ed\u00f7\u00e8\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c7\u00e0\u00f4\u00e0\u00f0\u00e0\u00e1\u00e0\u00e4\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c8\u00f1\u00f2\u00e0\u00f0\u00e0\u00e2\u00f8\u00e0\u00ed", "\u00c8\u00f1\u00f4\u00e0\u00f0\u00e0",
			"\u00ca\u00e0\u00e9\u00f0\u00e0\u00ea\u00ea\u00f3\u00ec",
			"\u00ca\u00e0\u00ed\u00e8\u00e1\u00e0\u00e4\u00e0\u00ec",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00c3\u00ee\u00f0\u00ed\u00e0\u00ff \u00cc\u00e0\u00f1\u00f2\u00f7\u00e0",
			"\u00cc\u00e0\u00f1\u00f2\u00f7\u00e8\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00cf\u00e5\u00ed\u00e4\u00e6\u00e8\u00ea\u00e5\u00ed\u00f2",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00d1\u00ef\u00e8\u00f2\u00e0\u00ec\u00e5\u00ed",
			"\u00d2\u00e0\u00e1\u00ee\u00f8\u00e0\u00f0", "\u00d7\u00ea\u00e0\u00eb\u00ee\u00e2\u00f1\u00ea",
			"\u00c4\u00e6\u00e0\u00e1\u00e1\u00ee\u00f0 \u00d0\u00e0\u00f1\u00f3\u00eb\u00ee\u00e2\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d8\u00e0\u00f5\u00f0\u00e8\u00f1\u00f2\u00e0\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d5\u00e0\u00f2\u00eb\u00ee\u00ed",
			"\u00c1\u00e0\u00eb\u00fc\u00e4\u00e6\u00f3\u00e2\u00e0\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c1\u00ee\u00f5\u00f2\u00e0\u00f0\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c2\u00e0\u00f5\u00f8\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c2\u00ee\u00f1\u00e5\u00e9\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c4\u00e0\u00ed\u00e3\u00e0\u00f0\u00e8\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00c4\u00e6\u00e8\u00eb\u00e8\u00ea\u00f3\u00eb\u00fc\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00ca\u00e0\u00e1\u00e0\u00e4\u00e8\u00ff\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00ca\u00f3\u00eb\u00ff\u00e1", "\u00ca\u00f3\u00f0\u00e3\u00e0\u00ed\u00f2\u00fe\u00e1\u00e5",
			"\u00ca\u00f3\u00ec\u00f1\u00e0\u00ed\u00e3\u00e8\u00f0\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00cc\u00f3\u00ec\u00e8\u00ed\u00e0\u00e1\u00e0\u00e4\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00cd\u00f3\u00f0\u00e5\u00ea",
			"\u00cf\u00ff\u00ed\u00e4\u00e6\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00c0\u00e1\u00e4\u00f3\u00f0\u00e0\u00f5\u00ec\u00ee\u00ed\u00e0 \u00c4\u00e6\u00e0\u00ec\u00e8",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00c4\u00e6\u00e0\u00eb\u00ee\u00eb\u00e8\u00e4\u00e4\u00e8\u00ed\u00e0 \u00d0\u00f3\u00ec\u00e8",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00cc\u00e8\u00f0 \u00d1\u00e0\u00e8\u00e4 \u00c0\u00eb\u00e8\u00e8 \u00d5\u00e0\u00ec\u00e0\u00e4\u00ee\u00ed\u00e8",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00cd\u00ee\u00f1\u00e8\u00f0\u00e8 \u00d5\u00f3\u00f1\u00f0\u00e0\u00e2",
			"\u00d1\u00e0\u00f0\u00e1\u00e0\u00ed\u00e4",
			"\u00d2\u00e5\u00ec\u00f3\u00f0\u00ec\u00e0\u00eb\u00e8\u00ea\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d4\u00e0\u00f0\u00f5\u00e0\u00f0\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d5\u00ee\u00e2\u00e0\u00eb\u00e8\u00ed\u00e3\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d5\u00f3\u00f0\u00ee\u00f1\u00e0\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d8\u00e0\u00f5\u00f0\u00e8\u00f2\u00f3\u00e7\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d8\u00f3\u00f0\u00e0\u00e0\u00e1\u00e0\u00e4\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00df\u00e2\u00e0\u00ed\u00f1\u00ea\u00e8\u00e9 \u00f0\u00e0\u00e9\u00ee\u00ed",
			"\u00d0\u00e5\u00f1\u00ef\u00f3\u00e1\u00eb\u00e8\u00ea\u00e0\u00ed\u00f1\u00ea\u00e0\u00ff",
			"\u00d0\u00e0\u00e9\u00ee\u00ed \u00d4\u00e8\u00f0\u00e4\u00e0\u00e2\u00f1\u00e8"};
	
	// VBK code prefixes, index-aligned with REGIONS
	final long[] kodVbk = {256L, 260L, 257L, 258L, 264L, 261L, 268L, 265L, 262L, 269L, 270L, 271L, 263L, 272L, 266L, 267L, 273L,
			202L, 206L, 205L, 208L, 207L, 203L, 237L, 246L, 247L, 254L, 248L, 249L, 243L, 241L, 240L, 239L, 251L, 250L, 242L, 252L, 245L, 244L, 253L, 255L,
			210L, 236L, 218L, 214L, 229L, 226L, 225L, 215L, 228L, 211L, 220L, 231L, 213L, 223L, 219L, 216L, 230L, 224L, 212L, 232L, 234L, 217L, 221L, 233L, 222L,
			0L, 259L};
	
    // Adds nothing to the MVCPortlet default, which renders the view-template set in the component
    // properties.
    @Override
    public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
        throws IOException, PortletException {

        super.doView(renderRequest, renderResponse);
    }
       
    /* REGIONS */
    public void doRegion (ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
    	// Only an omniadmin may add regions, as RegionService requires; the refusal goes to the user.
    	PermissionChecker permissionChecker = PermissionThreadLocal.getPermissionChecker();
    	if (!permissionChecker.isOmniadmin()) throw new PrincipalException.MustBeOmniadmin(permissionChecker);
    	Translit trans= new Translit();
    	// Two independent counters, both starting at 1: r numbers the entries that match the test
    	// below, and sh numbers all the rest.
    	int r=1, sh=1;
    	for (String region: REGIONS) {
    		String prefix, name = trans.cyr2lat(region);
    		// The lowercased, hyphenated transliteration becomes only the region name; the code
    		// comes from the entry's position.
    		name = name.toLowerCase().replaceAll(" ", "-");
    		// districts get R-n codes, all other entries SH-n codes
    		prefix="SH-"+String.valueOf(sh);
    		// Example: if the first entry does not match and the second does, they get SH-1 and
    		// R-1, and the next non-matching entry gets SH-2.
    		if (name.startsWith("rayon")||name.endsWith("rayon")) {
    			prefix = "R-"+String.valueOf(r);
    			r++;
    		}
    		// sh advances only when the SH code was kept, so neither sequence has gaps.
    		if (prefix.startsWith("SH")) sh++;
    		
    		try {
				// 205L sits in the country id position. Any PortalException is dropped and the
				// loop goes on, so a failed add leaves no region for that code while later codes
				// stay the same.
				RegionServiceUtil.addRegion(205L, prefix, name, true);
			} catch (PortalException e) {}
    		
    	}
    	
    }
    
    public void doOrgAuthority (ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
    	// OrganizationLocalService checks no permission, so the portal's ADD_ORGANIZATION is checked here.
    	PortalPermissionUtil.check(PermissionThreadLocal.getPermissionChecker(), ActionKeys.ADD_ORGANIZATION);
    	// The id of this request user becomes the creator of every organization added below.
    	User user = (User)actionRequest.getAttribute(WebKeys.USER);
    	// Reads every Vbk row in one unpaged call.
    	List<Vbk> vbks = VbkLocalServiceUtil.getVbks(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
    	ServiceContext serviceContext=null;
    	try {
			// If this fails, the error is printed and serviceContext stays null, and that null is
			// still passed to addOrganization.
			serviceContext = ServiceContextFactory.getInstance(actionRequest);
		} catch (PortalException e1) {
			e1.printStackTrace();
		}
    	// created organization ids and their Tajik names
    	List <Long> organizationIds = new ArrayList<>();
    	// Both lists are appended together and only after a successful add, so index i in each
    	// refers to the same organization in the second pass.
    	List <String> nameTj = new ArrayList<>();
    	
    	int numLine=1;
    	for (Vbk vbk:vbks) {
    		// The first three characters are read as a numeric prefix; for example, kod "2561234"
    		// gives 256, which is index 0 in kodVbk. A kod shorter than three characters, or with
    		// non-digits there, throws out of the method.
    		String kod = vbk.getKod().substring(0, 3);
    		int index = indexVbk_Code (Long.valueOf(kod));
    		// The region id stays 0 when the prefix is not in kodVbk or when the region lookup
    		// fails.
    		long regionId = 0;
    		if (index!=-1) {
    			// Recomputes the code doRegion gave REGIONS[index] rather than storing it, so both
    			// numbering schemes must classify each entry alike.
    			String codeRegion = regioncode (REGIONS[index]);
    			try {
					regionId = RegionServiceUtil.getRegion(205L, codeRegion).getRegionId();
				} catch (PortalException e) {}
    		}
				Organization organization = null;
				try {
					// The name is the full kod and the type is the contracting-authority constant.
					// 205L and 12017 sit in the country id and status id positions. The
					// getNazvanie_ru value goes into comments so the second pass can fold it into
					// the name. A failed add is printed and that row is skipped.
					organization = OrganizationLocalServiceUtil.addOrganization(user.getUserId(),
							OrganizationConstants.DEFAULT_PARENT_ORGANIZATION_ID,
							vbk.getKod(),
							ImportConstatnts.CONTRACTING_AUTHORITY,
							regionId, 205L, 
							12017, 
							vbk.getNazvanie_ru(), 
							true,
							serviceContext);
					organizationIds.add(organization.getOrganizationId());
					nameTj.add(vbk.getNazvanie_tj());
					System.out.println(numLine+" add organization");
					numLine++;
				} catch (PortalException e) {
					e.printStackTrace();
				}
    	}
    	
    			// Second pass over the created organizations. Example: one named "2561234" with
    			// comments X is renamed "2561234_X", and its comments are replaced by the matching
    			// getNazvanie_tj value. Failures are ignored one organization at a time.
    			numLine=1;
    			for (int i=0; i<organizationIds.size(); i++) {
    				long organizationId = organizationIds.get(i);
        			try {
						Organization orga = OrganizationLocalServiceUtil.getOrganization(organizationId);
						 orga.setName(orga.getName()+"_"+
								 orga.getComments());
						 orga.setComments(nameTj.get(i));
						OrganizationLocalServiceUtil.updateOrganization(orga);
						System.out.println(numLine+" update organization");
						numLine++;
					} catch (PortalException e) {}
    			}
    			
    }
    
    // Rebuilds a REGIONS entry's code with the same counters as doRegion, but tests the raw
    // lowercase name against a fixed word at its start or end instead of the transliterated one.
    // The two tests must select the same entries, or the wrong region is found. Returns the code
    // of the first entry equal to nameRegion ignoring case, or an empty string if none matches.
    private  String regioncode (String nameRegion) {
    	int r=1, sh=1; String code="";
    	for (String region: REGIONS) {
    		String prefix, name = region.toLowerCase();
    		prefix="SH-"+String.valueOf(sh);
    		if (name.startsWith("\u00f0\u00e0\u00e9\u00ee\u00ed")||name.endsWith("\u00f0\u00e0\u00e9\u00ee\u00ed")) {
    			prefix = "R-"+String.valueOf(r);
    			r++;
    		}
    		if (prefix.startsWith("SH")) sh++;
    		
    		// The counters advance before this test, so the matched entry's own code is the one
    		// returned.
    		if (name.equals(nameRegion.toLowerCase())) {
    			code= prefix;
    			break;    			
    		}
    		
    	}
    	return code;
    }
    
    // Scans linearly and returns the first index whose kodVbk value equals kod, or -1 when none
    // does. Because the arrays are index-aligned, the result also indexes REGIONS.
    private int indexVbk_Code (long kod) {
    	int index=-1;
    	for (int i=0; i<kodVbk.length; i++) {
    		if (kod==kodVbk[i]) {
    			index=i;
    			break;
    		}    			
    	} 
    	return index;
    }
    
    public void doIndex (ActionRequest actionRequest, ActionResponse actionResponse) {}
        
}
