// Server replacement (see WaterServer): its storage, one H2 database, and the helpers that lay rows
// out in the app's reply grammar.
package server;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Storage of the server stand-in (see WaterServer): one H2 connection, the schema (one table per
 * entity the app stores) and small helpers that run parameterised SQL and lay the rows out
 * in the app's reply grammar: fields joined by '#', records by "&&", "0" for nothing found.
 * Requests are served one at a time (the HTTP server's single dispatcher thread), so one
 * connection in auto-commit mode is enough.
 */
final class Db {
    private Db() {}

    static Connection con;

    /** ID_PK stands for an auto-increment primary key. Dates the app only shows are kept as text. */
    private static final String SCHEMA = """
        CREATE TABLE IF NOT EXISTS org(id ID_PK, name VARCHAR, email VARCHAR, phone VARCHAR, remarks VARCHAR,
          address VARCHAR, total_users INT, status INT, role INT, valid_till DATE, trial VARCHAR, created DATE,
          code VARCHAR, ref_code VARCHAR, mode INT, master_org_id INT, org_credits INT DEFAULT 0,
          user_credits INT DEFAULT 0, usage_flag INT DEFAULT 0, country VARCHAR, license_type VARCHAR,
          loss_per_km DOUBLE DEFAULT 0.35);
        CREATE TABLE IF NOT EXISTS app_user(id ID_PK, org_id INT, full_name VARCHAR, login_name VARCHAR,
          password VARCHAR, user_type INT, status INT, session_id VARCHAR);
        CREATE TABLE IF NOT EXISTS user_type(id INT PRIMARY KEY, name VARCHAR);
        CREATE TABLE IF NOT EXISTS user_msg(org_id INT, kind INT, msg VARCHAR, till DATE, notify INT,
          PRIMARY KEY(org_id, kind));
        CREATE TABLE IF NOT EXISTS login_log(id ID_PK, org_id INT, user_id INT, login_name VARCHAR,
          full_name VARCHAR, country VARCHAR, ts TIMESTAMP, logout TIMESTAMP);
        CREATE TABLE IF NOT EXISTS activity(id ID_PK, org_id INT, kind VARCHAR, login VARCHAR, txt VARCHAR, ts TIMESTAMP);
        CREATE TABLE IF NOT EXISTS reg_log(id ID_PK, org_id INT, master_org_id INT, license_type VARCHAR,
          org_name VARCHAR, user_name VARCHAR, login VARCHAR, email VARCHAR, phone VARCHAR, country VARCHAR,
          ref_code VARCHAR, ts TIMESTAMP);
        CREATE TABLE IF NOT EXISTS purchase_log(id ID_PK, item VARCHAR, p_time VARCHAR, device VARCHAR,
          api VARCHAR, order_id VARCHAR, status INT, ts TIMESTAMP);
        CREATE TABLE IF NOT EXISTS broadcast(id ID_PK, org_id INT, title VARCHAR, descr VARCHAR, img_url VARCHAR,
          notify INT, login VARCHAR, ts TIMESTAMP);
        CREATE TABLE IF NOT EXISTS help_video(id INT PRIMARY KEY, video VARCHAR);
        CREATE TABLE IF NOT EXISTS cluster(id ID_PK, org_id INT, code VARCHAR, name VARCHAR, descr VARCHAR);
        CREATE TABLE IF NOT EXISTS route(id ID_PK, org_id INT, code VARCHAR, name VARCHAR, remarks VARCHAR,
          pipe_type VARCHAR, pipe_type_id INT, diameter VARCHAR, inst_date VARCHAR, outer_color VARCHAR, mso INT,
          flow_dir INT, cluster_id INT DEFAULT 0, created DATE);
        CREATE TABLE IF NOT EXISTS route_pt(route_id INT, pt INT, lat DOUBLE, lng DOUBLE, km DOUBLE,
          PRIMARY KEY(route_id, pt));
        CREATE TABLE IF NOT EXISTS route_pt_old(route_id INT, pt INT, lat DOUBLE, lng DOUBLE, km DOUBLE,
          PRIMARY KEY(route_id, pt));
        CREATE TABLE IF NOT EXISTS cable_type(id ID_PK, org_id INT, code VARCHAR, name VARCHAR, descr VARCHAR,
          pairs INT, width VARCHAR);
        CREATE TABLE IF NOT EXISTS route_cable(id ID_PK, org_id INT, route_id INT, code VARCHAR, outer_color VARCHAR,
          remarks VARCHAR, own VARCHAR, cable_type INT, inst_date VARCHAR, color_codes VARCHAR, user_status VARCHAR,
          internet_use VARCHAR, custom_loss VARCHAR);
        CREATE TABLE IF NOT EXISTS mso(id ID_PK, org_id INT, name VARCHAR);
        CREATE TABLE IF NOT EXISTS device(id ID_PK, org_id INT, name VARCHAR, color INT, term_colors VARCHAR,
          term_names VARCHAR, loss VARCHAR, dev_type INT, cust_dp VARCHAR);
        CREATE TABLE IF NOT EXISTS role_device(role INT, device_id INT, PRIMARY KEY(role, device_id));
        CREATE TABLE IF NOT EXISTS device_image(id ID_PK, org_id INT, name VARCHAR, login VARCHAR, gps VARCHAR, ts TIMESTAMP);
        CREATE TABLE IF NOT EXISTS junction(id ID_PK, org_id INT, name VARCHAR, type INT, end_conn INT,
          location VARCHAR, routes VARCHAR, descr VARCHAR, x DOUBLE, y DOUBLE, active INT, mso VARCHAR,
          cust_code VARCHAR, mac VARCHAR, contact VARCHAR, created DATE);
        CREATE TABLE IF NOT EXISTS jn_drawing(jn_id INT PRIMARY KEY, org_id INT, jn_name VARCHAR, devices CLOB,
          connections CLOB, trace CLOB);
        CREATE TABLE IF NOT EXISTS customer(id ID_PK, org_id INT, jn_id INT, device_id INT, device_uid VARCHAR,
          name VARCHAR, mso VARCHAR, code VARCHAR, mac VARCHAR, purpose INT, status INT, address VARCHAR,
          contact VARCHAR);
        CREATE TABLE IF NOT EXISTS incident_type(id ID_PK, org_id INT, name VARCHAR);
        CREATE TABLE IF NOT EXISTS incident(id ID_PK, org_id INT, route_id INT, cable_id INT, type_id INT,
          name VARCHAR, location VARCHAR, status VARCHAR, i_date VARCHAR, i_time VARCHAR, descr VARCHAR, x DOUBLE,
          y DOUBLE, job_des VARCHAR, elapsed VARCHAR, user_id INT, res_date VARCHAR, res_time VARCHAR);
        CREATE TABLE IF NOT EXISTS loc_marker(id ID_PK, org_id INT, route_id INT, name VARCHAR, descr VARCHAR,
          type INT, x DOUBLE, y DOUBLE);
        CREATE TABLE IF NOT EXISTS folder_file(id ID_PK, org_id INT, marker_id INT, file_type INT,
          file_name VARCHAR, unique_name VARCHAR, size VARCHAR);
        CREATE TABLE IF NOT EXISTS loop_marker(id ID_PK, org_id INT, cable_id INT, distance VARCHAR, descr VARCHAR,
          x DOUBLE, y DOUBLE);
        CREATE TABLE IF NOT EXISTS patch(id ID_PK, org_id INT, route_id INT, cable_id INT, colors VARCHAR,
          descr VARCHAR, x DOUBLE, y DOUBLE);
        CREATE TABLE IF NOT EXISTS wifi(id ID_PK, org_id INT, route_id INT, name VARCHAR, range_m VARCHAR, descr VARCHAR,
          x DOUBLE, y DOUBLE);
        CREATE TABLE IF NOT EXISTS patrol(id ID_PK, org_id INT, route_id INT, severity INT, remarks VARCHAR,
          r_date DATE, r_time VARCHAR, x DOUBLE, y DOUBLE, user_id INT);
        CREATE TABLE IF NOT EXISTS design(id ID_PK, org_id INT, name VARCHAR, descr VARCHAR, ndata CLOB);
        CREATE TABLE IF NOT EXISTS nda(id ID_PK, org_id INT, name VARCHAR, descr VARCHAR, device_data CLOB,
          con_data CLOB);
        CREATE TABLE IF NOT EXISTS allotment(id ID_PK, org_id INT, a_date VARCHAR, org_units INT, user_units INT,
          remarks VARCHAR, master_org_id INT);
        CREATE TABLE IF NOT EXISTS sale(id ID_PK, dealer_id INT, org_id INT, org_name VARCHAR, s_date DATE,
          org_credits INT, user_credits INT, txt VARCHAR, paid INT DEFAULT 0, paid_date DATE);
        MERGE INTO user_type KEY(id) VALUES (0, 'Super Admin'), (1, 'Admin'), (2, 'User'), (3, 'Viewer');
        """;

    static void open(String url) throws SQLException {
        // The driver is used directly: DriverManager does not see it through a test class loader.
        con = new org.h2.Driver().connect(url, new Properties());
        if (con == null) throw new SQLException("not an H2 JDBC URL: " + url);
        try (Statement s = con.createStatement()) {
            for (String sql : SCHEMA.replace("ID_PK", "INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY").split(";"))
                if (!sql.isBlank()) s.execute(sql);
        }
    }

    static void close() {
        try {
            if (con != null) con.close();
        } catch (SQLException ignored) {
        }
        con = null;
    }

    private static PreparedStatement ps(String sql, int keys, Object... a) throws SQLException {
        PreparedStatement st = con.prepareStatement(sql, keys);
        for (int i = 0; i < a.length; i++) st.setObject(i + 1, a[i]);
        return st;
    }

    /** Every row of a query, each column as reply text. */
    static List<String[]> rows(String sql, Object... a) throws SQLException {
        try (PreparedStatement st = ps(sql, Statement.NO_GENERATED_KEYS, a); ResultSet rs = st.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            List<String[]> out = new ArrayList<>();
            while (rs.next()) {
                String[] r = new String[n];
                for (int i = 0; i < n; i++) r[i] = text(rs.getObject(i + 1));
                out.add(r);
            }
            return out;
        }
    }

    static String[] row(String sql, Object... a) throws SQLException {
        List<String[]> r = rows(sql, a);
        return r.isEmpty() ? null : r.get(0);
    }

    /** First column of the first row, or null. */
    static String str(String sql, Object... a) throws SQLException {
        String[] r = row(sql, a);
        return r == null ? null : r[0];
    }

    static int num(String sql, Object... a) throws SQLException {
        String s = str(sql, a);
        return s == null || s.isEmpty() ? 0 : (int) Double.parseDouble(s);
    }

    /** Query -> records joined by "&&"; "0" when there is none. */
    static String list(String sql, Object... a) throws SQLException {
        return join("&&", rows(sql, a));
    }

    static String join(String sep, List<String[]> rows) {
        if (rows.isEmpty()) return "0";
        StringBuilder b = new StringBuilder();
        for (String[] r : rows) b.append(b.length() == 0 ? "" : sep).append(rec((Object[]) r));
        return b.toString();
    }

    /** First row of a query as one record; "0" when there is none. */
    static String one(String sql, Object... a) throws SQLException {
        String[] r = row(sql, a);
        return r == null ? "0" : rec((Object[]) r);
    }

    /**
     * Fields joined by '#'. The app splits with String.split, which drops trailing empty fields,
     * so a record whose last field is empty gets a padding field "-".
     */
    static String rec(Object... f) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.length; i++) b.append(i == 0 ? "" : "#").append(text(f[i]));
        return f.length > 0 && text(f[f.length - 1]).isEmpty() ? b + "#-" : b.toString();
    }

    /** INSERT -> the new id. */
    static long ins(String sql, Object... a) throws SQLException {
        try (PreparedStatement st = ps(sql, Statement.RETURN_GENERATED_KEYS, a)) {
            st.executeUpdate();
            try (ResultSet k = st.getGeneratedKeys()) {
                return k.next() ? k.getLong(1) : 0;
            }
        }
    }

    /** UPDATE/DELETE/MERGE -> the number of rows changed. */
    static int upd(String sql, Object... a) throws SQLException {
        try (PreparedStatement st = ps(sql, Statement.NO_GENERATED_KEYS, a)) {
            return st.executeUpdate();
        }
    }

    static String ok(int changed) {
        return changed > 0 ? "1" : "0";
    }

    static String text(Object o) {
        try {
            if (o == null) return "";
            if (o instanceof BigDecimal b) return b.toPlainString();
            if (o instanceof Clob c) return c.getSubString(1, (int) c.length());
            return o.toString();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- text and values ----

    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter DMY_IN = DateTimeFormatter.ofPattern("d-M-yyyy");

    /** java.time, not System.currentTimeMillis(): Robolectric rewrites that call in loaded classes. */
    static LocalDate today() {
        return LocalDate.now();
    }

    static LocalDateTime now() {
        return LocalDateTime.now();
    }

    /** "dd-MM-yyyy" (also "d-M-yyyy") -> date, or null. */
    static LocalDate date(String s) {
        try {
            return LocalDate.parse(s.trim(), DMY_IN);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** SQL expression formatting a DATE column as dd-MM-yyyy. */
    static String fmt(String col) {
        return "FORMATDATETIME(" + col + ",'dd-MM-yyyy')";
    }

    /** Text to store in a field of a '#'/"&&" reply: no separators, no line breaks. */
    static String clean(String s) {
        return verbatim(s).replace('#', ' ').replaceAll("&{2,}", "&");
    }

    /** Text returned as a whole reply (drawing strings): one line, no "__" (RequestData's separator). */
    static String verbatim(String s) {
        return s.replaceAll("_{2,}", "_").replace('\r', ' ').replace('\n', ' ');
    }

    /** "(3, 5)", "3,5" or "(null)" -> "3,5" / "": the id lists the app sends. */
    static String ids(String s) {
        StringBuilder b = new StringBuilder();
        for (String p : s.split("[^0-9]+")) if (!p.isEmpty()) b.append(b.length() == 0 ? "" : ",").append(p);
        return b.toString();
    }

    /** ",3,5," for LOCATE(','||id||',', ?) membership tests. */
    static String csv(String s) {
        return "," + ids(s) + ",";
    }

    static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int nz(Integer i, int dflt) {
        return i == null ? dflt : i;
    }

    /** The 12-position T/F fibre strings: always exactly 12 characters. */
    static String fix12(String s) {
        return (s + "FFFFFFFFFFFF").substring(0, 12);
    }

    /** Diameter in mm as "%.2f", as the app sends it. */
    static String mm(String s) {
        return String.format(java.util.Locale.US, "%.2f", dbl(s));
    }
}
