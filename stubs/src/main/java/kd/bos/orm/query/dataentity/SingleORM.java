// Stand-in for the host platform: a raw SQL query on the stand-in database, rows as DynamicObjects (columns by
// lower-case name and by index).
package kd.bos.orm.query.dataentity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.SqlParameter;
import standin.Db;

public class SingleORM {
    public static DynamicObjectCollection query(String algoKey, String sql, SqlParameter[] params) {
        try (PreparedStatement st = Db.connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                st.setObject(i + 1, params[i].getValue());
            }
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                DynamicObjectType type = new DynamicObjectType("query");
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    type.addProperty(new DynamicSimpleProperty(md.getColumnLabel(c).toLowerCase(), Object.class, null));
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
                while (rs.next()) {
                    DynamicObject row = rows.addNew();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        Object v = rs.getObject(c);
                        row.set(c - 1, v instanceof java.sql.Clob ? rs.getString(c) : v); // long text as its text
                    }
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
