package tj.vbk.service;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.util.ListUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tj.vbk.model.Vbk;

/**
 * Reads the Vbk table (META-INF/sql/tables.sql) from the portal's database.
 */
public class VbkLocalServiceUtil {

	/**
	 * Returns the rows in kod order from start to end - 1; QueryUtil.ALL_POS (-1) for both
	 * returns every row.
	 */
	public static List<Vbk> getVbks(int start, int end) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = DataAccess.getConnection();
			ps = con.prepareStatement("select kod, nazvanie_ru, nazvanie_tj from Vbk order by kod");
			rs = ps.executeQuery();
			List<Vbk> vbks = new ArrayList<>();
			while (rs.next()) {
				vbks.add(new Vbk(rs.getString(1), rs.getString(2), rs.getString(3)));
			}
			return ListUtil.subList(vbks, start, end);
		} catch (SQLException e) {
			throw new SystemException(e);
		} finally {
			DataAccess.cleanUp(con, ps, rs);
		}
	}
}
