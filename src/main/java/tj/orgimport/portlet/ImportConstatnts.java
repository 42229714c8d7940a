/*
 * Holds string constants for organization types. The import portlet passes CONTRACTING_AUTHORITY
 * as the type of every organization it creates.
 */
package tj.orgimport.portlet;

public interface ImportConstatnts {
		// organization types
		String ORG_TYPE_AUTHORIZED_BODY="authorized_body";
		String CONTRACTING_AUTHORITY = "contracting_authority";
		String QUALIFIED_CONTRACTING_AUTHORITY = "qualified_contracting_authority";
		String ECONOMIC_OPERATOR = "economic_operator";
	}
