<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>

<portlet:defineObjects />

<portlet:actionURL name="doRegion" var="doRegionURL" />
<portlet:actionURL name="doOrgAuthority" var="doOrgAuthorityURL" />
<portlet:actionURL name="doIndex" var="doIndexURL" />

<form action="<%= doRegionURL %>" method="post">
	<input type="submit" value="Import regions" />
</form>

<form action="<%= doOrgAuthorityURL %>" method="post">
	<input type="submit" value="Import organizations" />
</form>

<form action="<%= doIndexURL %>" method="post">
	<input type="submit" value="Index" />
</form>
