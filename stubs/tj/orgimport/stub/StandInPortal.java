// Stands in for Liferay Portal, which can't run here: the services, request, portlet context and
// data source that the portal hands the portlet, kept in memory. Not part of the bundle.
package tj.orgimport.stub;

import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.exception.DuplicateOrganizationException;
import com.liferay.portal.kernel.exception.NoSuchOrganizationException;
import com.liferay.portal.kernel.exception.NoSuchRegionException;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Region;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactory;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.service.OrganizationLocalService;
import com.liferay.portal.kernel.service.RegionService;
import com.liferay.portal.kernel.service.permission.PortalPermission;
import com.liferay.portal.kernel.service.permission.PortalPermissionUtil;
import com.liferay.portal.kernel.servlet.PortletServlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.RegistryUtil;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.sql.DataSource;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

import tj.orgimport.portlet.OrgimportPortlet;

public class StandInPortal {

	public static final Map<Long, Region> regions = new LinkedHashMap<>();
	public static final Map<Long, Organization> organizations = new LinkedHashMap<>();
	/** Whether the signed-in user is an omniadmin with every permission; start() sets it. */
	public static boolean admin;
	private static long counter = 30000;
	private static Connection db;

	public static void main(String[] args) throws Exception {
		OrgimportPortlet portlet = start();
		load(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8));
		for (String actionName : Arrays.copyOfRange(args, 1, args.length)) {
			action(portlet, actionName);
		}
		String template = render(portlet);
		regions.values().forEach(r -> System.out.println("region " + r.getRegionId() + " " + r.getRegionCode() + " " + r.getName()));
		organizations.values().forEach(o -> System.out.println("organization " + o.getOrganizationId() + " " + o.getName() + " "
				+ o.getType() + " " + o.getRegionId() + " " + o.getComments()));
		System.out.println("rendered " + template);
	}

	/** Creates the portlet and inits it as the portal does from its @Component, on empty stores. */
	public static OrgimportPortlet start() throws Exception {
		if (db == null) {
			install();
		}
		admin = true;
		regions.clear();
		organizations.clear();
		db.createStatement().execute("delete from Vbk");
		PortletContext context = new MockPortletContext("classpath:META-INF/resources") {
			@Override
			public PortletRequestDispatcher getRequestDispatcher(String path) {
				return getResourceAsStream(path) == null ? null : super.getRequestDispatcher(path);
			}
		};
		MockPortletConfig config = new MockPortletConfig(context, "OrgImport");
		config.addInitParameter("template-path", "/");
		config.addInitParameter("view-template", "/view.jsp");
		OrgimportPortlet portlet = new OrgimportPortlet();
		portlet.init(config);
		return portlet;
	}

	/** Inserts "kod;nazvanie_ru;nazvanie_tj" lines into Vbk; lines starting with # are comments. */
	public static void load(List<String> lines) throws Exception {
		PreparedStatement ps = db.prepareStatement("insert into Vbk (kod, nazvanie_ru, nazvanie_tj) values (?, ?, ?)");
		for (String line : lines) {
			if (line.startsWith("#")) {
				continue;
			}
			String[] row = line.split(";", 3);
			for (int i = 0; i < 3; i++) {
				ps.setString(i + 1, row[i]);
			}
			ps.executeUpdate();
		}
	}

	/** Sends the action as the portal does for a signed-in user; returns the request. */
	public static MockActionRequest action(OrgimportPortlet portlet, String actionName) throws Exception {
		MockActionRequest request = new MockActionRequest(actionName);
		request.setAttribute(PortletServlet.PORTLET_SERVLET_REQUEST, new MockHttpServletRequest());
		User user = model(User.class, "UserId", 20156L);
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setCompany(model(Company.class, "CompanyId", 20116L));
		themeDisplay.setUser(user);
		request.setAttribute(WebKeys.USER, user);
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		// Only isOmniadmin and hasPermission consult admin. Every other PermissionChecker method
		// answers null, false or zero here: getUserId, for one, gives 0, where a Liferay checker
		// gives the signed-in user's id.
		PermissionThreadLocal.setPermissionChecker(proxy(PermissionChecker.class,
				(name, args) -> name.equals("isOmniadmin") || name.equals("hasPermission") ? admin : null));
		portlet.processAction(request, new MockActionResponse());
		return request;
	}

	/** Renders the portlet; returns the template it included. */
	public static String render(OrgimportPortlet portlet) throws Exception {
		MockRenderRequest request = new MockRenderRequest();
		request.setAttribute(PortletServlet.PORTLET_SERVLET_REQUEST, new MockHttpServletRequest());
		MockRenderResponse response = new MockRenderResponse();
		portlet.render(request, response);
		return response.getIncludedUrl();
	}

	private static void install() throws Exception {
		String url = "jdbc:hsqldb:mem:lportal";
		db = DriverManager.getConnection(url, "SA", "");
		try (InputStream in = StandInPortal.class.getResourceAsStream("/META-INF/sql/tables.sql")) {
			db.createStatement().execute(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
		new InfrastructureUtil().setDataSource(
				proxy(DataSource.class, (name, args) -> name.equals("getConnection") ? DriverManager.getConnection(url, "SA", "") : null));
		RegistryUtil.setRegistry(new BasicRegistryImpl());
		// Every method of this PortletPreferencesFactory returns null or nothing, where Liferay's
		// returns the portlet's actual preferences.
		new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(proxy(PortletPreferencesFactory.class, (name, args) -> null));
		new PortalPermissionUtil().setPortalPermission(proxy(PortalPermission.class, (name, args) -> {
			if (!((PermissionChecker) args[0]).hasPermission(0, PortletKeys.PORTAL, PortletKeys.PORTAL, (String) args[1])) {
				throw new PrincipalException.MustHavePermission(0, (String) args[1]);
			}
			return null;
		}));
		new PortalUtil().setPortal(proxy(Portal.class, StandInPortal::portal));
		Map<String, Object> services = new HashMap<>();
		services.put(RegionService.class.getName(), proxy(RegionService.class, StandInPortal::regionService));
		services.put(OrganizationLocalService.class.getName(), proxy(OrganizationLocalService.class, StandInPortal::organizationService));
		PortalBeanLocatorUtil.setBeanLocator(proxy(BeanLocator.class,
				(name, args) -> name.equals("getClassLoader") ? StandInPortal.class.getClassLoader() : services.get(args[0])));
	}

	private static Object portal(String name, Object[] args) {
		switch (name) {
			case "getHttpServletRequest":
				return ((PortletRequest) args[0]).getAttribute(PortletServlet.PORTLET_SERVLET_REQUEST);
			case "getOriginalServletRequest":
				return args[0];
			case "getLiferayPortletRequest":
				return proxy(LiferayPortletRequest.class, (method, none) -> method.equals("getPortletName") ? "OrgImport" : null);
			case "getPortletId":
				return "OrgImport";
			case "isValidResourceId":
				// Every resource id is accepted here, while Liferay's Portal rejects some paths,
				// such as ones under WEB-INF.
				return true;
			default:
				return null;
		}
	}

	private static Object regionService(String name, Object[] args) throws Exception {
		if (name.equals("addRegion")) {
			Region region = model(Region.class, "RegionId", ++counter, "CountryId", args[0], "RegionCode", args[1], "Name", args[2],
					"Active", args[3]);
			regions.put(counter, region);
			return region;
		}
		// Any RegionService method other than addRegion is answered as getRegion(countryId,
		// regionCode). An unknown code therefore throws NoSuchRegionException even for
		// fetchRegion, which returns null in Liferay.
		for (Region region : regions.values()) {
			if (region.getCountryId() == (long) args[0] && region.getRegionCode().equals(args[1])) {
				return region;
			}
		}
		throw new NoSuchRegionException("No region " + args[1] + " in country " + args[0]);
	}

	private static Object organizationService(String name, Object[] args) throws Exception {
		if (name.equals("addOrganization")) {
			for (Organization organization : organizations.values()) {
				if (organization.getName().equals(args[2])) {
					throw new DuplicateOrganizationException("There is another organization named " + args[2]);
				}
			}
			Organization organization = model(Organization.class, "OrganizationId", ++counter, "Name", args[2], "Type", args[3],
					"RegionId", args[4], "CountryId", args[5], "StatusId", args[6], "Comments", args[7]);
			organizations.put(counter, organization);
			return organization;
		}
		if (name.equals("updateOrganization")) {
			Organization organization = (Organization) args[0];
			organizations.put(organization.getOrganizationId(), organization);
			return organization;
		}
		// Any method other than add and update is answered as getOrganization by id. An unknown id
		// therefore throws even for fetchOrganization, which gives null in Liferay.
		Organization organization = organizations.get(args[0]);
		if (organization == null) {
			throw new NoSuchOrganizationException("No organization " + args[0]);
		}
		return organization;
	}

	/** A model whose getters and setters read and write the given fields, named without get, is or set. */
	private static <T> T model(Class<T> type, Object... fields) {
		Map<Object, Object> values = new HashMap<>();
		for (int i = 0; i < fields.length; i += 2) {
			values.put(fields[i], fields[i + 1]);
		}
		return proxy(type, (name, args) -> name.startsWith("set") ? values.put(name.substring(3), args[0])
				: values.get(name.replaceFirst("^(get|is)", "")));
	}

	private interface Answer {
		Object answer(String name, Object[] args) throws Exception;
	}

	private static <T> T proxy(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			if (method.getName().equals("hashCode")) {
				return System.identityHashCode(self);
			}
			if (method.getName().equals("equals")) {
				return self == args[0];
			}
			Object value = answer.answer(method.getName(), args);
			Class<?> returned = method.getReturnType();
			if (value == null && returned.isPrimitive() && returned != void.class) {
				return Array.get(Array.newInstance(returned, 1), 0);
			}
			return value;
		}));
	}
}
