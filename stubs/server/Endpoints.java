// Server replacement (see WaterServer): the table of endpoints the app calls, each with its SQL and
// reply layout.
package server;

import server.WaterServer.Req;

import java.io.File;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Db.*;

/**
 * The endpoint table of the server stand-in: endpoint name -> handler with its SQL and reply
 * layout, one entry per endpoint the app calls. A handler gets the request's parameters (p.s raw
 * text, p.t text cleaned for a '#' record, p.n integer or null, p.d double or null, p.org() =
 * orgId) and returns the reply.
 * Adding an endpoint is one more e("Name", p -> ...) line in the static block below.
 * <p>
 * Conventions: lists answer "0" when empty (Db.list), single records "0" when not found (Db.one),
 * creates answer the new id, updates/deletes "1" when a row changed else "0". "sc(col)" limits a
 * query to the organisation that asks (one '?' = orgId).
 */
final class Endpoints {
    private Endpoints() {}

    interface Api {
        String call(Req p) throws Exception;
    }

    static final Map<String, Api> TABLE = new HashMap<>();

    private static void e(String name, Api api) {
        if (TABLE.put(name, api) != null) throw new IllegalStateException("endpoint twice: " + name);
    }

    // Server settings that the app reads but no endpoint sets.
    static final String MIN_APP_VERSION = "1.8";  // login field 14: the app blocks itself when this is above its 1.8
    static final int MOVEMENT_THRESHOLD_M = 10;   // login field 17
    static final int MASTER_USERS = 5;            // user licence of the master organisation
    static final int DEMO_ORG = 4;                // the app's demo organisation (Dashboard, DashboardHelpActivity)
    static final int PAID_DAYS = 365, TRIAL_DAYS = 30, DEMO_DAYS = 7; // licence periods of SetRegisterLog / ExtendOrgValidity
    static final int RENEW_WINDOW_DAYS = 30;      // GetOrgValidity field 5: a licence may be renewed this close to its end
    static final String UPLOAD_REPLY_PATH = "/home/example-org/webapps/data/"; // UploadImage checks for this path
    private static final String[] MSG_KINDS = {"admin", "user", "viewer"};
    private static final String[][] JOBS = {{"1", "Organisation validity report"}, {"2", "Usage per organisation"}};
    private static final Map<Integer, String> FOLDER_DIRS = Map.of(2, "pflddrawing", 3, "pfldimage", 4, "pfldaudio");
    /** UpdateMarkerPosition: markerType -> table. */
    private static final Map<String, String> MARKER_TABLES = Map.of("loc", "loc_marker", "loop", "loop_marker", "patch", "patch",
            "wifi", "wifi", "patrol", "patrol", "incident", "incident", "junction", "junction");
    private static final Pattern VERTEX = Pattern.compile("\\(([^()]*)\\)");   // SetOrphanRoute1: (pt,lat,lng,km)
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMM yy", Locale.ENGLISH);

    /** Condition: column col is the asking org (one '?' = orgId) or, for a corporate org (role 4), an org it created. */
    static String sc(String col) {
        return " " + col + " IN (SELECT o.id FROM org o JOIN org m ON m.id=? WHERE o.id=m.id OR m.role=4 AND o.master_org_id=m.id) ";
    }

    /** Route distance in km: sum of the vertices' distances from their previous point. */
    static String dist(String routeIdCol) {
        return "(SELECT ROUND(COALESCE(SUM(v.km),0),3) FROM route_pt v WHERE v.route_id=" + routeIdCol + ")";
    }

    /** Route list fields after the distance (Route screen): cable count, fibre counts of the route's cable types ("0" none),
     *  use of its fibres (1 internet, 2 TV, 3 both, 0 none), orgId, orgName. Needs "route r JOIN org o". */
    private static final String ROUTE_LIST = ",(SELECT COUNT(*) FROM route_cable c WHERE c.route_id=r.id),COALESCE((SELECT LISTAGG(DISTINCT"
            + " CAST(t.pairs AS VARCHAR),',') FROM route_cable c JOIN cable_type t ON t.id=c.cable_type WHERE c.route_id=r.id),'0'),"
            + "CASE WHEN EXISTS(SELECT 1 FROM route_cable c WHERE c.route_id=r.id AND LOCATE('T',c.internet_use)>0) THEN 1 ELSE 0 END"
            + "+CASE WHEN EXISTS(SELECT 1 FROM route_cable c WHERE c.route_id=r.id AND LOCATE('T',c.user_status)>0) THEN 2 ELSE 0 END,r.org_id,o.name";
    private static final String ROUTE_COLS = "code,name,remarks,pipe_type,pipe_type_id,diameter,inst_date,outer_color,mso,flow_dir";
    /** routeDetails(p) of a new route (after orgId, created) or of an update (before id, orgId). */
    private static final String NEW_ROUTE = "INSERT INTO route(org_id,created,cluster_id," + ROUTE_COLS + ") VALUES(?,?,0,?,?,?,?,?,?,?,?,?,?)";
    private static final String UPDATE_ROUTE = "UPDATE route SET code=?,name=?,remarks=?,pipe_type=?,pipe_type_id=?,diameter=?,inst_date=?,"
            + "outer_color=?,mso=?,flow_dir=? WHERE id=? AND" + sc("org_id");
    private static final String CABLE_LIST = "SELECT c.id,c.code,c.outer_color,c.inst_date,c.own,c.remarks,c.color_codes,c.cable_type,"
            + "c.user_status,c.internet_use,c.custom_loss,r.diameter,COALESCE(NULLIF(t.name,''),'-') FROM route_cable c "
            + "JOIN route r ON r.id=c.route_id LEFT JOIN cable_type t ON t.id=c.cable_type";
    private static final String DEVICE = "SELECT id,name,color,term_colors,term_names,loss,dev_type,COALESCE(NULLIF(cust_dp,''),'0') FROM device";
    private static final String JUNCTIONS = "SELECT j.id,j.name,j.type,j.descr,j.location,j.routes,j.x,j.y,j.org_id,o.name,j.active,"
            + "COALESCE((SELECT MAX(c.purpose) FROM customer c WHERE c.jn_id=j.id),0) FROM junction j JOIN org o ON o.id=j.org_id WHERE";
    private static final String CUSTOMER = "SELECT id,name,device_uid,mso,code,mac,purpose,status,address,COALESCE(NULLIF(contact,''),'null') FROM customer";
    private static final String INCIDENT_JOINS = " FROM incident i LEFT JOIN incident_type t ON t.id=i.type_id LEFT JOIN route r ON r.id=i.route_id"
            + " LEFT JOIN app_user u ON u.id=i.user_id";
    private static final String INCIDENT_LIST = "SELECT i.id,i.route_id,i.cable_id,i.type_id,i.name,i.location,i.status,i.i_date,i.i_time,"
            + "i.descr,i.x,i.y,COALESCE(t.name,''),COALESCE(r.name,''),COALESCE(u.full_name,''),i.job_des,i.res_date,i.res_time,i.elapsed,"
            + "i.org_id,o.name" + INCIDENT_JOINS + " JOIN org o ON o.id=i.org_id WHERE";
    private static final String PATROL = "SELECT t.id,t.remarks,t.severity,t.route_id,t.user_id,t.org_id,t.x,t.y," + fmt("t.r_date") + ",t.r_time,"
            + "COALESCE(r.name,'') FROM patrol t LEFT JOIN route r ON r.id=t.route_id WHERE";
    private static final String MARKER = "SELECT id,route_id,type,name,descr,x,y FROM loc_marker WHERE";
    private static final String LOOP = "SELECT l.id,l.org_id,l.cable_id,c.route_id,l.distance,l.descr,l.x,l.y,COALESCE(NULLIF(c.code,''),'-') FROM loop_marker l"
            + " LEFT JOIN route_cable c ON c.id=l.cable_id WHERE";
    private static final String PATCH = "SELECT m.id,m.route_id,m.cable_id,COALESCE(c.code,''),m.colors,m.descr,m.x,m.y FROM patch m"
            + " LEFT JOIN route_cable c ON c.id=m.cable_id WHERE";
    private static final String WIFI = "SELECT w.id,w.name,w.range_m,w.descr,COALESCE(NULLIF(r.name,''),'-'),w.route_id,w.x,w.y FROM wifi w"
            + " LEFT JOIN route r ON r.id=w.route_id WHERE";
    private static final String SALE = "INSERT INTO sale(dealer_id,org_id,org_name,s_date,org_credits,user_credits,txt,paid) VALUES(?,?,?,?,?,?,?,0)";

    static {
        // ---------------- 3. Users and login ----------------
        e("GetUserByMode1", p -> {
            String[] u = row("SELECT u.id,u.full_name,u.login_name,u.user_type,u.status,o.id,o.name,o.total_users,o.status,"
                    + "DATEDIFF('DAY',?,o.valid_till),o.usage_flag,o.role,t.name FROM app_user u JOIN org o ON o.id=u.org_id"
                    + " LEFT JOIN user_type t ON t.id=u.user_type WHERE u.login_name=? AND u.password=?",
                    today(), p.s("loginId"), p.s("password"));
            if (u == null) return "0#" + (p.t("sessionId").isEmpty() ? "0" : p.t("sessionId"));
            int status = u[4].equals("0") ? 0 : u[8].equals("0") ? 2 : Integer.parseInt(u[9]) < 0 ? 3 : 1;
            String session = "0";
            if (status == 1 || status == 3) {
                session = token(16);
                upd("UPDATE app_user SET session_id=? WHERE id=?", session, u[0]);
                if (!p.s("logFlag").equals("1"))
                    ins("INSERT INTO login_log(org_id,user_id,login_name,full_name,country,ts) VALUES(?,?,?,?,?,?)",
                            u[5], u[0], u[2], u[1], p.t("country"), now());
            }
            String msg = str("SELECT msg FROM user_msg WHERE org_id=? AND kind=? AND till>=?", u[5], msgKind(u[3]), today());
            return rec(u[0], u[1], u[2], "-", u[3], status, u[5], u[6], u[7], msg, session, p.t("country"), "", u[12],
                    MIN_APP_VERSION, u[10], u[11], MOVEMENT_THRESHOLD_M);
        });
        // logout (MainActivity's tag logout): the logout time goes into the login log
        e("SetLogout", p -> !session(p) ? "0" : ok(upd("UPDATE login_log SET logout=? WHERE id=(SELECT MAX(id) FROM login_log"
                + " WHERE org_id=? AND login_name=? AND logout IS NULL)", now(), p.org(), p.t("loginId"))));
        e("SetForgotPassword", p -> {
            String[] u = row("SELECT u.id,u.login_name,o.email FROM app_user u JOIN org o ON o.id=u.org_id WHERE u.login_name=?", p.s("loginId"));
            if (u == null) return "0";
            String pw = token(8);
            upd("UPDATE app_user SET password=? WHERE id=?", pw, u[0]);
            mail(u[2], "Password reset", "login name: " + u[1] + ", new password: " + pw);
            return "1";
        });
        e("UpdatePassword", p -> p.s("newPassword").isEmpty() ? "0" : ok(upd("UPDATE app_user SET password=?"
                + " WHERE org_id=? AND login_name=? AND password=?", p.s("newPassword"), p.org(), p.s("loginId"), p.s("oldPassword"))));
        e("GetUserType", p -> list("SELECT id,name FROM user_type ORDER BY id"));
        e("SetUserToOrg", p -> {
            if (loginTaken(p.t("loginName"), 0)) return "-1";
            if (p.t("loginName").isEmpty() || p.s("password").isEmpty() || p.n("userTypeId") == null) return "0";
            // user licence of the organisation
            if (num("SELECT COUNT(*) FROM app_user WHERE org_id=?", p.org()) >= num("SELECT total_users FROM org WHERE id=?", p.org()))
                return "0";
            return "" + ins("INSERT INTO app_user(org_id,full_name,login_name,password,user_type,status) VALUES(?,?,?,?,?,1)",
                    p.org(), p.t("userName"), p.t("loginName"), p.s("password"), p.n("userTypeId"));
        });
        e("UpdateUser", p -> loginTaken(p.t("loginName"), p.n("userId")) ? "-1"
                : p.t("loginName").isEmpty() || p.s("password").isEmpty() ? "0"
                : ok(upd("UPDATE app_user SET full_name=?,login_name=?,password=?,user_type=COALESCE(?,user_type) WHERE id=? AND org_id=?",
                p.t("userName"), p.t("loginName"), p.s("password"), p.n("userTypeId"), p.n("userId"), p.org())));
        e("GetOneUser", p -> !session(p) ? "0"
                : one("SELECT id,full_name,login_name,password,user_type FROM app_user WHERE id=? AND org_id=?", p.n("userId"), p.org()));
        e("GetAllUsers", p -> list("SELECT u.id,u.full_name,u.login_name,t.name,u.user_type,u.status FROM app_user u"
                + " LEFT JOIN user_type t ON t.id=u.user_type WHERE u.org_id=? ORDER BY u.id", p.org()));
        e("UpdateUserStatus", p -> ok(upd("UPDATE app_user SET status=COALESCE(?,status) WHERE id=? AND org_id=?",
                p.n("status"), p.n("userId"), p.org())));
        e("RemoveUsers", p -> ok(upd("DELETE FROM app_user WHERE id=? AND org_id=?", p.n("userId"), p.org())));
        e("GetUserByFlag", p -> one("SELECT id,full_name,login_name,password FROM app_user WHERE org_id=? ORDER BY user_type,id LIMIT 1", p.org()));
        e("UpdatePasswordByOrgId", p -> {
            if (loginTaken(p.t("loginId"), p.n("userId"))) return "-1";
            if (p.t("loginId").isEmpty() || p.s("password").isEmpty()) return "0";
            int n = upd("UPDATE app_user SET full_name=?,login_name=?,password=? WHERE id=? AND org_id=?",
                    p.t("userName"), p.t("loginId"), p.s("password"), p.n("userId"), p.org());
            if (n > 0 && p.s("flag").equals("1"))
                mail(str("SELECT email FROM org WHERE id=?", p.org()), "Your login", "login name: " + p.t("loginId") + ", password: " + p.s("password"));
            return ok(n);
        });
        e("CheckUsernameAvailability", p -> p.t("username").isEmpty() || loginTaken(p.t("username"), 0) ? "0" : "1");

        // ---------------- 4. Organizations, licences, dealer credits, purchases ----------------
        e("SetNewOrganization", p -> {
            int master = nz(p.n("masterOrgId"), 0), users = Math.max(1, nz(p.n("totalUsers"), 1));
            Integer days = p.n("validity");
            if (p.t("orgName").isBlank() || p.t("loginId").isEmpty() || p.s("password").isEmpty() || days == null || days <= 0
                    || loginTaken(p.t("loginId"), 0)) return "0";
            // a dealer or corporate org pays with one org credit and a user credit per extra user
            if (master != 1 && upd("UPDATE org SET org_credits=org_credits-1,user_credits=user_credits-? WHERE id=? AND role IN (3,4)"
                    + " AND org_credits>=1 AND user_credits>=?", users - 1, master, users - 1) == 0) return "0";
            long id = newOrg(p.t("orgName"), p.t("orgEmail"), p.t("orgPhone"), p.t("remarks"), users, nz(p.n("orgRole"), 2), days,
                    "F", master, "", "", p.t("refCode"), p.n("orgMode"), p.t("userName"), p.t("loginId"), p.s("password"));
            if (master != 1) ins(SALE, master, id, p.t("orgName"), today(), 1, users - 1, "New organization");
            return "" + id;
        });
        e("UpdateOrganization", p -> p.t("orgName").isBlank() ? "0" : ok(upd("UPDATE org SET name=?,total_users=COALESCE(?,total_users),"
                + "remarks=?,email=?,phone=? WHERE id=?", p.t("orgName"), p.n("totalUsers"), p.t("remarks"), p.t("orgEmail"), p.t("orgPhone"), p.org())));
        e("GetOrganizationById", p -> one("SELECT id,name,email,phone,remarks,total_users FROM org WHERE id=?", p.org()));
        e("GetOrganization", p -> {
            int sort = nz(p.n("sortOrder"), 1), role = nz(p.n("orgRole"), 0);
            String order = sort == 0 ? "o.name" : sort == 2 ? "o.valid_till" : "o.created DESC,o.id DESC";
            return list("SELECT o.id,o.name,o.email,o.phone,o.status," + fmt("o.created") + ",o.remarks,o.total_users," + fmt("o.valid_till")
                    + ",DATEDIFF('DAY',?,o.valid_till),o.role,CONCAT('Days left : ',DATEDIFF('DAY',?,o.valid_till)) FROM org o"
                    + " WHERE o.id<>? AND (?=1 OR o.master_org_id=?) AND (?=0 OR o.role=?) ORDER BY " + order,
                    today(), today(), p.org(), p.org(), p.org(), role, role);
        });
        e("UpdateOrganizationStatus", p -> p.n("status") == null ? "0"
                : ok(upd("UPDATE org SET status=? WHERE id=? AND id<>1", p.n("status"), p.org())));
        e("RemoveOrganizationById", p -> !session(p) || nz(p.org(), 1) == 1 ? "0" : ok(deleteOrg(p.org())));
        e("ExtendMasterOrgValidity", p -> nz(p.n("masterOrgId"), 0) != 1 || p.n("numDays") == null
                || !extend(p.org(), p.n("numDays")) ? "2" : "1");
        e("ExtendOrgValidity", p -> extend(p.org(), PAID_DAYS) ? ok(upd("UPDATE org SET trial='F' WHERE id=?", p.org())) : "0");
        e("ExtendUserCount", p -> {
            Integer n = p.n("totalUsers"), master = p.n("masterOrgId"), org = p.org();
            if (n == null || n <= 0 || org == null) return "0";
            if (master != null && master != 1 && !master.equals(org)) {   // a dealer pays with user credits
                if (upd("UPDATE org SET user_credits=user_credits-? WHERE id=? AND user_credits>=?", n, master, n) == 0) return "2";
                ins(SALE, master, org, str("SELECT name FROM org WHERE id=?", org), today(), 0, n, "Extra users");
            }
            return ok(upd("UPDATE org SET total_users=total_users+? WHERE id=?", n, org));
        });
        e("GetOrgValidity", p -> one("SELECT o.id,o.name," + fmt("o.valid_till") + ",DATEDIFF('DAY',?,o.valid_till),o.total_users,"
                + "CASE WHEN o.trial='T' OR DATEDIFF('DAY',?,o.valid_till)<=? THEN 1 ELSE 0 END,o.code,o.org_credits,o.user_credits,"
                + "o.phone,o.email,o.trial FROM org o WHERE o.id=?", today(), today(), RENEW_WINDOW_DAYS, p.org()));
        e("CheckRefcodeAvailability", p -> {
            String name = p.t("refCode").isBlank() ? null : str("SELECT name FROM org WHERE code=UPPER(?)", p.t("refCode").trim());
            return name == null ? "0" : name;
        });
        e("SetRegisterLog", p -> {
            String lt = p.t("licenseType");
            boolean demo = lt.equals("D"), trial = lt.equals("T");
            if (!demo && !trial && !lt.matches("[123]") || !demo && !p.s("paymentOK").equals("1")) return "0";
            String login = demo ? "demo" + token(6).toLowerCase(Locale.ROOT) : p.t("loginId");
            String name = demo ? "Demo " + p.t("userName") : p.t("orgName");
            if (login.isEmpty() || p.t("userName").isBlank() || name.isBlank() || loginTaken(login, 0)) return "0";
            String referrer = p.t("refCode").isBlank() ? null : str("SELECT id FROM org WHERE code=UPPER(?)", p.t("refCode").trim());
            int master = referrer == null ? 1 : Integer.parseInt(referrer);
            // a Demo registration is a login of its own in the demo organisation
            long id = demo ? demoLogin(p.t("userName"), login, p.t("orgEmail"))
                    : newOrg(name, p.t("orgEmail"), p.t("orgPhone"), "", Math.max(1, nz(p.n("noOfUsers"), 1)), nz(p.n("orgRole"), 2),
                    trial ? TRIAL_DAYS : PAID_DAYS, trial ? "T" : "F", master, p.t("country"), lt,
                    p.t("refCode"), 1, p.t("userName"), login, token(8));
            if (id == 0) return "0";
            ins("INSERT INTO reg_log(org_id,master_org_id,license_type,org_name,user_name,login,email,phone,country,ref_code,ts)"
                    + " VALUES(?,?,?,?,?,?,?,?,?,?,?)", id, master, lt, name, p.t("userName"), login, p.t("orgEmail"), p.t("orgPhone"),
                    p.t("country"), p.t("refCode"), now());
            return "" + id;
        });
        e("SetPurchaseLog", p -> "" + ins("INSERT INTO purchase_log(item,p_time,device,api,order_id,status,ts) VALUES(?,?,?,?,?,?,?)",
                p.t("item"), p.t("pDateTime"), p.t("device"), p.t("apiString"), p.t("orderId"), p.n("status"), now()));
        // "assign usage" marks the organisation as over its usage (login field 15), "ignore usage" clears it
        e("GetOrgUserLimitbyId", p -> ok(upd("UPDATE org SET usage_flag=1 WHERE id=?", p.org())));
        e("UpdateOrgUserLimit", p -> ok(upd("UPDATE org SET usage_flag=0 WHERE id=?", p.org())));

        // ---------------- 5. Messages, usage, logs, dashboard, help, API list ----------------
        e("GetUserTypeMessage", p -> {
            List<String> out = new ArrayList<>();
            for (int k = 0; k < 3; k++) {
                String[] r = row("SELECT msg," + fmt("till") + " FROM user_msg WHERE org_id=? AND kind=?", p.org(), k);
                out.add(r == null || r[1].isEmpty() ? MSG_KINDS[k] : rec(MSG_KINDS[k], r[0], r[1]));
            }
            return String.join("&&", out);
        });
        e("UpdateUserTypeMessage", p -> {
            String[] msg = {"adminmsg", "usermsg", "viewermsg"}, till = {"admindate", "userdate", "viewerdate"};
            for (int k = 0; k < 3; k++)
                upd("MERGE INTO user_msg(org_id,kind,msg,till,notify) KEY(org_id,kind) VALUES(?,?,?,?,?)",
                        p.org(), k, p.t(msg[k]), date(p.s(till[k])), p.n("NotifiFlag"));
            return "1";
        });
        e("SetBroadcastMessage", p -> "" + ins("INSERT INTO broadcast(org_id,title,descr,img_url,notify,login,ts) VALUES(?,?,?,?,?,?,?)",
                p.org(), p.t("title"), p.t("description"), p.t("imgUrl"), p.n("NotifiFlag"), p.t("loginId"), now()));
        e("GetDashBoardInfo", p -> {
            // routes in clusters, orphan routes, then for each of the last 4 months its label and the organisation's
            // incidents of that month (incident date dd-MM-yyyy) resolved and unattended: Dashboard's bars Resolved and Unattended
            StringBuilder b = new StringBuilder().append(num("SELECT COUNT(*) FROM route WHERE org_id=? AND cluster_id<>0", p.org()))
                    .append('#').append(num("SELECT COUNT(*) FROM route WHERE org_id=? AND cluster_id=0", p.org()));
            LocalDate month = today().withDayOfMonth(1);
            for (int i = 3; i >= 0; i--) {
                LocalDate from = month.minusMonths(i);
                String q = "SELECT COUNT(*) FROM incident WHERE org_id=? AND i_date LIKE ? AND status=?";
                String in = "%" + from.format(DMY).substring(2);   // "%-MM-yyyy"
                b.append('#').append(from.format(MONTH))
                        .append(',').append(num(q, p.org(), in, "Resolved")).append(',').append(num(q, p.org(), in, "Unattended"));
            }
            return b.toString();
        });
        e("GetJunctionNoByOrgId", p -> rec(p.org(), num("SELECT COUNT(*) FROM junction WHERE org_id=?", p.org()),
                str("SELECT ROUND(COALESCE(SUM(v.km),0),3) FROM route_cable c JOIN route_pt v ON v.route_id=c.route_id WHERE c.org_id=?", p.org())));
        e("GetNoOfCallsByOrgId", p -> {
            LocalDateTime[] r = period(p);
            String q = "SELECT COUNT(*) FROM activity WHERE org_id=? AND ts>=? AND ts<? AND kind=?";
            return rec(num("SELECT COUNT(*) FROM login_log WHERE org_id=? AND ts>=? AND ts<?", p.org(), r[0], r[1]),
                    num(q, p.org(), r[0], r[1], "M"), num(q, p.org(), r[0], r[1], "A"));
        });
        e("GetActivityLog", p -> {
            LocalDateTime[] r = period(p);
            return list("SELECT login,txt,FORMATDATETIME(ts,'dd-MM-yyyy hh:mm a','en') FROM activity WHERE org_id=? AND kind='A'"
                    + " AND ts>=? AND ts<? ORDER BY id DESC", p.org(), r[0], r[1]);
        });
        e("GetLogList", p -> {
            LocalDateTime[] r = period(p);
            return list("SELECT full_name,FORMATDATETIME(ts,'dd-MM-yyyy hh:mm a','en'),FORMATDATETIME(logout,'dd-MM-yyyy hh:mm a','en')"
                    + " FROM login_log WHERE org_id=? AND ts>=? AND ts<? ORDER BY id DESC", p.org(), r[0], r[1]);
        });
        e("GetLoginListByDate", p -> {
            LocalDateTime[] r = period(p);
            return list("SELECT l.login_name,FORMATDATETIME(l.ts,'dd-MM-yyyy hh:mm a','en'),l.full_name,l.country,o.name,o.email,o.phone,o.trial"
                    + " FROM login_log l JOIN org o ON o.id=l.org_id WHERE (?=1 OR o.id=? OR o.master_org_id=?) AND l.ts>=? AND l.ts<?"
                    + " ORDER BY l.id DESC", p.org(), p.org(), p.org(), r[0], r[1]);
        });
        e("GetDemoRegLog", p -> {
            LocalDateTime[] r = period(p);
            return list("SELECT org_name,login,email,phone,user_name,country,FORMATDATETIME(ts,'dd-MM-yyyy'),FORMATDATETIME(ts,' hh:mm a','en')"
                    + " FROM reg_log WHERE license_type='D' AND (?=1 OR master_org_id=?) AND ts>=? AND ts<? ORDER BY id DESC",
                    p.org(), p.org(), r[0], r[1]);
        });
        e("GetVideoURL", p -> {
            String v = str("SELECT video FROM help_video WHERE id=?", p.n("id"));
            return v == null || v.isEmpty() ? "0" : v;
        });
        e("APIGetAllAPIList", p -> join("&&", List.of(JOBS)));
        e("APIListControl", p -> {
            String eId = p.s("eId");
            List<String[]> r = eId.equals("1") ? rows("SELECT CONCAT(name,' : ',FORMATDATETIME(valid_till,'dd-MM-yyyy'),' (',"
                    + "DATEDIFF('DAY',?,valid_till),' days)') FROM org ORDER BY valid_till", today())
                    : eId.equals("2") ? rows("SELECT CONCAT(o.name,' : ',(SELECT COUNT(*) FROM app_user u WHERE u.org_id=o.id),' users, ',"
                    + "(SELECT COUNT(*) FROM route r WHERE r.org_id=o.id),' routes, ',(SELECT COUNT(*) FROM junction j WHERE j.org_id=o.id),"
                    + "' junctions') FROM org o ORDER BY o.id") : List.of();
            return r.isEmpty() ? "0" : String.join("&&", r.stream().map(x -> clean(x[0])).toList());
        });

        // ---------------- 6. Clusters ----------------
        e("SetClusterToOrg", p -> p.t("clusterName").isBlank() ? "0" : "" + ins("INSERT INTO cluster(org_id,code,name,descr) VALUES(?,?,?,?)",
                p.org(), p.t("clusterCode"), p.t("clusterName"), p.t("clusterDesc")));
        e("UpdateCluster", p -> ok(upd("UPDATE cluster SET code=?,name=?,descr=? WHERE id=? AND" + sc("org_id"),
                p.t("clusterCode"), p.t("clusterName"), p.t("clusterDesc"), p.n("clusterId"), p.org())));
        e("GetAllClusters", p -> list("SELECT c.id,c.code,c.name,c.descr,(SELECT COUNT(*) FROM route r WHERE r.cluster_id=c.id),"
                + "c.org_id,o.name FROM cluster c JOIN org o ON o.id=c.org_id WHERE" + sc("c.org_id") + "ORDER BY c.id", p.org()));
        e("RemoveClusters1", p -> {
            if (!session(p)) return "0";
            int routes = num("SELECT COUNT(*) FROM route WHERE cluster_id=?", p.n("clusterId"));
            if (routes > 0) return "" + routes;   // nothing deleted: the app offers RemoveRoutesAndCluster
            return upd("DELETE FROM cluster WHERE id=? AND" + sc("org_id"), p.n("clusterId"), p.org()) > 0 ? "-1" : "0";
        });
        e("RemoveRoutesAndCluster", p -> {
            if (!session(p) || !owned("cluster", p.n("clusterId"), p.org())) return "0";
            List<String[]> routes = rows("SELECT id FROM route WHERE cluster_id=?", p.n("clusterId"));
            for (String[] r : routes) deleteRoute(r[0]);
            upd("DELETE FROM cluster WHERE id=?", p.n("clusterId"));
            return " (" + routes.size() + ")";
        });
        e("GetAllRouteCodes", p -> {
            List<String> ids = rows("SELECT id FROM route WHERE cluster_id=? AND" + sc("org_id") + "ORDER BY id", p.n("clusterId"), p.org())
                    .stream().map(r -> r[0]).toList();
            return ids.isEmpty() ? "0" : String.join(",", ids);
        });
        e("SetRouteToCluster", p -> !owned("cluster", p.n("clusterId"), p.org()) ? "0"
                : "" + upd("UPDATE route SET cluster_id=? WHERE LOCATE(CONCAT(',',id,','),?)>0 AND" + sc("org_id"),
                p.n("clusterId"), csv(p.s("routId")), p.org()));
        e("RemoveRouteFromCluster", p -> ok(upd("UPDATE route SET cluster_id=0 WHERE id=? AND cluster_id=? AND" + sc("org_id"),
                p.n("routeId"), p.n("clusterId"), p.org())));

        // ---------------- 7. Routes ----------------
        e("SetOrphanRoute1", p -> {
            int id = nz(p.n("routeId"), 0);
            Object[] details = routeDetails(p);
            if (id == 0) {
                id = (int) ins(NEW_ROUTE, prepend(p.org(), today(), details));
            } else {
                if (upd(UPDATE_ROUTE, append(details, id, p.org())) == 0) return "0";
                if (p.s("flag").equals("1")) {   // replace the vertices; the old ones stay for a following SetSplitRoutes
                    upd("DELETE FROM route_pt_old WHERE route_id=?", id);
                    upd("INSERT INTO route_pt_old SELECT * FROM route_pt WHERE route_id=?", id);
                    upd("DELETE FROM route_pt WHERE route_id=?", id);
                }
            }
            Matcher v = VERTEX.matcher(p.s("vertices"));
            while (v.find()) {
                String[] f = v.group(1).split(",");
                if (f.length >= 4)
                    upd("MERGE INTO route_pt(route_id,pt,lat,lng,km) KEY(route_id,pt) VALUES(?,?,?,?,?)",
                            id, (int) dbl(f[0]), dbl(f[1]), dbl(f[2]), dbl(f[3]));
            }
            return "" + id;
        });
        e("UpdateRoute", p -> ok(upd(UPDATE_ROUTE, append(routeDetails(p), p.n("routeId"), p.org()))));
        e("SetSplitRoutes", p -> {
            Integer old = p.n("routeId"), index = p.n("index");
            if (old == null || index == null || !owned("route", old, p.org())) return "0";
            // the second part starts at point `index` of the route as it was before its first part was re-sent
            String from = num("SELECT COUNT(*) FROM route_pt_old WHERE route_id=?", old) > 0 ? "route_pt_old" : "route_pt";
            long id = ins(NEW_ROUTE, prepend(p.org(), today(), routeDetails(p)));
            upd("INSERT INTO route_pt(route_id,pt,lat,lng,km) SELECT ?,pt-?+1,lat,lng,CASE WHEN pt=? THEN 0 ELSE km END FROM " + from
                    + " WHERE route_id=? AND pt>=?", id, index, index, old, index);
            upd("DELETE FROM route_pt WHERE route_id=? AND pt>?", old, index);
            upd("DELETE FROM route_pt_old WHERE route_id=?", old);
            return "" + id;
        });
        e("GetRouteDetails", p -> {
            if (!session(p)) return "2";
            mapCall(p);
            // one record per vertex, joined by "&#&"
            return join("&#&", rows("SELECT r.outer_color,r.diameter,r.inst_date,r.mso,v.lat,v.lng,v.pt,r.pipe_type_id,r.pipe_type,v.km,"
                    + dist("r.id") + ",r.id,r.name,r.cluster_id,r.code,r.remarks,r.org_id,(SELECT COUNT(*) FROM route_cable c WHERE c.route_id=r.id),"
                    + "r.flow_dir FROM route r LEFT JOIN route_pt v ON v.route_id=r.id WHERE r.id=? AND" + sc("r.org_id") + "ORDER BY v.pt",
                    p.n("routeId"), p.org()));
        });
        e("GetOneRoute", p -> one("SELECT r.id,r.cluster_id,r.code,r.name,r.remarks," + dist("r.id") + ",(SELECT COUNT(*) FROM route_cable c"
                + " WHERE c.route_id=r.id),COALESCE(NULLIF(r.pipe_type,''),'-') FROM route r WHERE r.id=? AND" + sc("r.org_id"), p.n("routeId"), p.org()));
        // without clusterId (or 0): every route of the organisation (Route screen's all-routes list, then + cluster name)
        e("GetAllRoutes", p -> list("SELECT r.id,r.code,r.name,r.cluster_id,r.remarks," + dist("r.id") + ROUTE_LIST + ",COALESCE(cl.name,'-')"
                + " FROM route r JOIN org o ON o.id=r.org_id LEFT JOIN cluster cl ON cl.id=r.cluster_id WHERE (?=0 OR r.cluster_id=?) AND"
                + sc("r.org_id") + "ORDER BY r.id", nz(p.n("clusterId"), 0), nz(p.n("clusterId"), 0), p.org()));
        e("GetAllOrhpanRoutes", p -> list("SELECT r.id,r.code,r.name,r.remarks," + dist("r.id") + ROUTE_LIST + " FROM route r JOIN org o ON o.id=r.org_id"
                + " WHERE r.cluster_id=0 AND" + sc("r.org_id") + "ORDER BY r.id", p.org()));
        e("GetRouteLoad", p -> one("SELECT (SELECT COUNT(*) FROM route_cable c WHERE c.route_id=r.id),(SELECT COUNT(*) FROM loc_marker m"
                + " WHERE m.route_id=r.id),(SELECT COUNT(*) FROM incident i WHERE i.route_id=r.id),r.id,r.name FROM route r WHERE r.id=? AND"
                + sc("r.org_id"), p.n("routeId"), p.org()));
        e("RemoveRoutes", p -> !owned("route", p.n("routeId"), p.org()) ? "0"
                : ok(deleteRoute(p.n("routeId"))));

        // ---------------- 8. Cable types, route cables, MSO ----------------
        e("SetCableTypeToOrg", p -> p.t("cableTypeName").isBlank() ? "0" : "" + ins("INSERT INTO cable_type(org_id,code,name,descr,pairs,width)"
                + " VALUES(?,?,?,?,?,?)", p.org(), p.t("cableTypeCode"), p.t("cableTypeName"), p.t("cableDesc"),
                Math.max(1, nz(p.n("noOfPairs"), 1)), p.t("width").isBlank() ? "1" : p.t("width")));
        // the app always sends noOfPairs=1: a stored number of fibres is kept
        e("UpdateCableType", p -> ok(upd("UPDATE cable_type SET code=?,name=?,descr=?,width=? WHERE id=? AND" + sc("org_id"),
                p.t("cableTypeCode"), p.t("cableTypeName"), p.t("cableDesc"), p.t("width").isBlank() ? "1" : p.t("width"),
                p.n("cableTypeId"), p.org())));
        e("GetOneCableType", p -> one("SELECT id,code,name,descr,pairs,width FROM cable_type WHERE id=? AND" + sc("org_id"), p.n("cableTypeId"), p.org()));
        e("GetAllCableTypes", p -> list("SELECT id,code,name,descr,pairs,width FROM cable_type WHERE org_id=? ORDER BY id", p.org()));
        e("RemoveCableTypes", p -> num("SELECT (SELECT COUNT(*) FROM route_cable WHERE cable_type=?)+(SELECT COUNT(*) FROM route WHERE pipe_type_id=?)",
                p.n("cableTypeId"), p.n("cableTypeId")) > 0 ? "2"
                : ok(upd("DELETE FROM cable_type WHERE id=? AND" + sc("org_id"), p.n("cableTypeId"), p.org())));
        e("SetCableToRoute", p -> !owned("route", p.n("routeId"), p.org()) ? "0"
                : "" + ins("INSERT INTO route_cable(org_id,route_id,code,outer_color,remarks,own,cable_type,inst_date,color_codes,user_status,"
                + "internet_use,custom_loss) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", p.org(), p.n("routeId"), p.t("cableCode"), p.t("cableOuterColor"),
                p.t("remarks"), p.t("ownCable"), p.n("cableType"), p.t("installationDate"), fix12(p.t("colorCodes")),
                fix12(p.t("userStatus")), fix12(p.t("internetUseStatus")), p.t("customLoss").isBlank() ? "0" : p.t("customLoss")));
        e("UpdateRouteCable", p -> ok(upd("UPDATE route_cable SET code=?,outer_color=?,remarks=?,own=?,cable_type=?,inst_date=?,color_codes=?,"
                + "user_status=?,internet_use=?,custom_loss=? WHERE id=? AND" + sc("org_id"), p.t("cableCode"), p.t("cableOuterColor"),
                p.t("remarks"), p.t("ownCable"), p.n("cableType"), p.t("installationDate"), fix12(p.t("colorCodes")), fix12(p.t("userStatus")),
                fix12(p.t("internetUseStatus")), p.t("customLoss").isBlank() ? "0" : p.t("customLoss"), p.n("routeCableId"), p.org())));
        e("GetOneRouteCable", p -> one("SELECT c.id,c.route_id,c.code,c.outer_color,c.inst_date,c.own,c.remarks,c.color_codes,c.cable_type,"
                + "c.user_status,c.internet_use,r.diameter,c.custom_loss FROM route_cable c JOIN route r ON r.id=c.route_id WHERE c.id=? AND"
                + sc("c.org_id"), p.n("routeCableId"), p.org()));
        e("GetAllCablesInRoute", p -> list(CABLE_LIST + " WHERE c.route_id=? AND" + sc("c.org_id") + "ORDER BY c.id", p.n("routeId"), p.org()));
        e("GetCableDetailsByJnId", p -> list("SELECT c.route_id,c.id,c.code,c.outer_color,c.inst_date,c.own,c.remarks,c.color_codes,c.cable_type,"
                + "c.user_status,c.internet_use,COALESCE(NULLIF(r.name,''),c.code),r.diameter,COALESCE(NULLIF(t.name,''),'-') FROM route_cable c"
                + " JOIN route r ON r.id=c.route_id LEFT JOIN cable_type t ON t.id=c.cable_type WHERE LOCATE(CONCAT(',',c.route_id,','),"
                + "(SELECT CONCAT(',',routes,',') FROM junction WHERE id=?))>0 AND" + sc("c.org_id") + "ORDER BY c.route_id,c.id", p.n("jnId"), p.org()));
        e("RemoveRouteCable", p -> !owned("route_cable", p.n("routeCableId"), p.org()) ? "0"
                : ok(deleteCable(p.n("routeCableId"))));
        e("GetCableHealthIndex", p -> list("SELECT route_id,descr,d,id,rcode,patches,CASE WHEN d>0 THEN ROUND(patches/d,2) ELSE CAST(patches AS DOUBLE) END"
                + " FROM (SELECT c.route_id,c.code AS descr," + dist("c.route_id") + " AS d,c.id,r.code AS rcode,(SELECT COUNT(*) FROM patch m"
                + " WHERE m.cable_id=c.id) AS patches FROM route_cable c JOIN route r ON r.id=c.route_id WHERE c.org_id=?) x ORDER BY 7 DESC,id", p.org()));
        e("SetMsoList", p -> p.t("msoName").isBlank() ? "0" : "" + ins("INSERT INTO mso(org_id,name) VALUES(?,?)", p.org(), p.t("msoName")));
        e("UpdateMsoList", p -> ok(upd("UPDATE mso SET name=? WHERE id=? AND" + sc("org_id"), p.t("msoName"), p.n("msoId"), p.org())));
        e("GetMsoList", p -> list("SELECT id,name FROM mso WHERE org_id=? ORDER BY id", p.org()));
        e("DeleteMsoListById", p -> ok(upd("DELETE FROM mso WHERE id=? AND" + sc("org_id"), p.n("msoId"), p.org())));

        // ---------------- 9. Devices, device images, customers ----------------
        // devTermText carries the terminal colour indexes, devTermColor the terminal names (the app swaps the names)
        e("SetDeviceByDeviceId", p -> p.t("devName").isBlank() ? "0" : "" + ins("INSERT INTO device(org_id,name,color,term_colors,term_names,loss,"
                + "dev_type,cust_dp) VALUES(?,?,?,?,?,?,?,?)", p.org(), p.t("devName"), p.n("devColor"), p.t("devTermText"),
                p.t("devTermColor"), p.t("loss"), nz(p.n("devType"), 0), p.s("custDP").equals("1") ? "1" : "0"));
        e("UpdateDevice", p -> ok(upd("UPDATE device SET name=?,color=?,term_colors=?,term_names=?,loss=?,dev_type=?,cust_dp=? WHERE id=? AND org_id=?",
                p.t("devName"), p.n("devColor"), p.t("devTermText"), p.t("devTermColor"), p.t("loss"), nz(p.n("devType"), 0),
                p.s("custDP").equals("1") ? "1" : "0", p.n("deviceId"), p.org())));
        e("GetDeviceByDeviceId", p -> one(DEVICE + " WHERE id=? AND" + sc("org_id"), p.n("deviceId"), p.org()));
        e("GetAllDevices", p -> list(DEVICE + " WHERE org_id=? ORDER BY id", p.org()));
        e("RemoveDeviceById", p -> ok(upd("DELETE FROM device WHERE id=? AND org_id=?", p.n("deviceId"), p.org())));
        e("AssignDeviceToNewOrg", p -> {   // copies of the ticked devices the target org has no device of that name for
            if (num("SELECT COUNT(*) FROM org WHERE id=?", p.n("neworgId")) == 0) return "0";
            upd("INSERT INTO device(org_id,name,color,term_colors,term_names,loss,dev_type,cust_dp) SELECT ?,d.name,d.color,d.term_colors,"
                    + "d.term_names,d.loss,d.dev_type,d.cust_dp FROM device d WHERE d.org_id=? AND LOCATE(CONCAT(',',d.id,','),?)>0"
                    + " AND NOT EXISTS(SELECT 1 FROM device t WHERE t.org_id=? AND t.name=d.name) ORDER BY d.id",
                    p.n("neworgId"), p.org(), csv(p.s("deviceId")), p.n("neworgId"));
            return "1";
        });
        // the devices every new organisation of a role starts with (copied by newOrg)
        e("GetDeviceByRole", p -> list(DEVICE + " WHERE org_id=? AND id IN (SELECT device_id FROM role_device WHERE role=?) ORDER BY id",
                p.org(), p.n("role")));
        e("AssginDeviceToBaseList", p -> {
            if (p.n("role") == null) return "0";
            upd("DELETE FROM role_device WHERE role=?", p.n("role"));
            upd("INSERT INTO role_device(role,device_id) SELECT ?,id FROM device WHERE org_id=? AND LOCATE(CONCAT(',',id,','),?)>0",
                    p.n("role"), p.org(), csv(p.s("deviceId")));
            return "1";
        });
        e("UploadImageSave", p -> {
            String name = WaterServer.upload(p, "image", "pdata");
            if (name == null) return "0";
            ins("INSERT INTO device_image(org_id,name,login,gps,ts) VALUES(?,?,?,?,?)", p.org(), name, p.t("loginId"), p.t("gps"), now());
            return UPLOAD_REPLY_PATH + name;
        });
        e("ImageSaveLog", p -> num("SELECT COUNT(*) FROM device_image WHERE name=?", new File(p.s("filePath")).getName()) > 0 ? "1" : "0");
        e("DeleteImage", p -> {
            File f = WaterServer.stored("pdata", new File(p.s("imgFile").replace('\\', '/')).getName());
            int n = upd("DELETE FROM device_image WHERE name=? AND" + sc("org_id"), f.getName(), p.org());
            return n > 0 && (f.delete() || !f.exists()) ? "1" : "0";
        });
        e("SetCustomerTableDetails", p -> p.t("custName").isBlank() ? "0" : "" + ins("INSERT INTO customer(org_id,jn_id,device_id,device_uid,name,"
                + "mso,code,mac,purpose,status,address,contact) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", p.org(), p.n("jnId"), p.n("deviceId"),
                p.t("deviceUId"), p.t("custName"), p.t("mso"), p.t("custCode"), p.t("macId"), nz(p.n("purpose"), 0), nz(p.n("status"), 1),
                p.t("address"), p.t("contactNo")));
        e("UpdateCustomerTableDetails", p -> ok(upd("UPDATE customer SET name=?,mso=?,code=?,mac=?,purpose=?,status=?,address=?,contact=?"
                + " WHERE id=? AND" + sc("org_id"), p.t("custName"), p.t("mso"), p.t("custCode"), p.t("macId"), nz(p.n("purpose"), 0),
                nz(p.n("status"), 1), p.t("address"), p.t("contactNo"), p.n("cusId"), p.org())));
        e("GetCustomerDetailsByDeviceUId", p -> list(CUSTOMER + " WHERE jn_id=? AND device_uid=? AND" + sc("org_id") + "ORDER BY id",
                p.n("jnId"), p.t("deviceUId"), p.org()));
        e("GetCustomerDetailsById", p -> one(CUSTOMER + " WHERE id=? AND" + sc("org_id"), p.n("cusId"), p.org()));
        // Customers screen: customers of node devices (kind 1) and end connections = junctions of type 0 (kind 0), as
        // id#kind#name#jnId#deviceUId#code#mso#purpose#status#address#phone#orgId#orgName
        e("GetCustomerDetailsByOrgId", p -> list("SELECT c.id,1,c.name,c.jn_id,c.device_uid,c.code,c.mso,c.purpose,c.status,c.address,c.contact,"
                + "c.org_id,o.name FROM customer c JOIN org o ON o.id=c.org_id WHERE" + sc("c.org_id") + "UNION ALL SELECT j.id,0,j.name,j.id,'-',"
                + "j.cust_code,j.mso,COALESCE((SELECT MAX(u.purpose) FROM customer u WHERE u.jn_id=j.id),0),j.active,j.location,j.contact,j.org_id,"
                + "o.name FROM junction j JOIN org o ON o.id=j.org_id WHERE j.type=0 AND" + sc("j.org_id") + "ORDER BY 3,1", p.org(), p.org()));
        e("DeleteCustomerDetailsbyId", p -> ok(upd("DELETE FROM customer WHERE id=? AND" + sc("org_id"), p.n("cId"), p.org())));
        // also sent for a node without customers: the deletion itself succeeds
        e("DeleteCustomerDetailsbyUId", p -> {
            upd("DELETE FROM customer WHERE jn_id=? AND device_uid=? AND" + sc("org_id"), p.n("jnId"), p.t("deviceUId"), p.org());
            return "1";
        });

        // ---------------- 10. Junctions ----------------
        e("SetJunctions", p -> p.t("jnName").isBlank() ? "0" : "" + ins("INSERT INTO junction(org_id,name,type,end_conn,location,routes,descr,x,y,"
                + "active,mso,cust_code,mac,contact,created) VALUES(?,?,?,0,?,?,?,?,?,1,?,?,?,?,?)", p.org(), p.t("jnName"),
                nz(p.n("jnType"), 0), p.t("location"), ids(p.s("routes")), p.t("description"), p.d("x"), p.d("y"), p.t("mso"),
                p.t("custCode"), p.t("macId"), p.t("contactNo"), today()));
        e("UpdateJunctions", p -> ok(upd("UPDATE junction SET name=?,type=?,location=?,routes=?,descr=?,active=COALESCE(?,active),"
                + "x=COALESCE(?,x),y=COALESCE(?,y),mso=?,cust_code=?,mac=?,contact=? WHERE id=? AND" + sc("org_id"), p.t("jnName"),
                nz(p.n("jnType"), 0), p.t("location"), ids(p.s("routes")), p.t("description"), p.n("jnActive"), p.d("x"), p.d("y"),
                p.t("mso"), p.t("custCode"), p.t("macId"), p.t("contactNo"), p.n("jnId"), p.org())));
        e("GetJunctionByJnId", p -> one("SELECT j.id,j.name,j.type,j.descr,j.location,j.routes,j.x,j.y,j.end_conn,j.org_id,o.name,j.active,"
                + fmt("j.created") + ",j.mso,j.cust_code,j.mac,j.contact FROM junction j JOIN org o ON o.id=j.org_id WHERE j.id=? AND"
                + sc("j.org_id"), p.n("jnId"), p.org()));
        e("GetJunctions", p -> list(JUNCTIONS + sc("j.org_id") + "ORDER BY j.id", p.org()));
        e("GetJunctionsByDevId", p -> list(JUNCTIONS + sc("j.org_id") + "AND LOCATE(CONCAT(',',j.id,','),?)>0 ORDER BY j.id",
                p.org(), junctionsWithDevice(p.org(), p.s("devId"))));
        e("GetJunctionsByClusterId", p -> list(JUNCTIONS + sc("j.org_id") + "AND EXISTS(SELECT 1 FROM route r WHERE r.cluster_id=?"
                + " AND LOCATE(CONCAT(',',r.id,','),CONCAT(',',j.routes,','))>0) ORDER BY j.id", p.org(), p.n("clusterId")));
        e("GetJunctionsByDevIdClusterId", p -> list(JUNCTIONS + sc("j.org_id") + "AND EXISTS(SELECT 1 FROM route r WHERE r.cluster_id=?"
                + " AND LOCATE(CONCAT(',',r.id,','),CONCAT(',',j.routes,','))>0) AND LOCATE(CONCAT(',',j.id,','),?)>0 ORDER BY j.id",
                p.org(), p.n("clusterId"), junctionsWithDevice(p.org(), p.s("devId"))));
        e("UpdateJunctionActiveStatus", p -> p.n("jnActive") == null ? "0"
                : ok(upd("UPDATE junction SET active=? WHERE id=? AND" + sc("org_id"), p.n("jnActive"), p.n("jnId"), p.org())));
        e("DeleteJunctionByJnId1", p -> {
            if (!session(p) || upd("DELETE FROM junction WHERE id=? AND" + sc("org_id"), p.n("jnId"), p.org()) == 0) return "0";
            upd("DELETE FROM jn_drawing WHERE jn_id=?", p.n("jnId"));
            upd("DELETE FROM customer WHERE jn_id=?", p.n("jnId"));
            return "1";
        });
        e("GetJunctionHealthIndex", p -> {
            // per junction: its id, then code#name#number of cables of every route it lies on; groups joined by '@'
            List<String> groups = new ArrayList<>();
            for (String[] j : rows("SELECT id,routes FROM junction WHERE routes<>'' AND" + sc("org_id") + "ORDER BY id", p.org())) {
                StringBuilder g = new StringBuilder(j[0]);
                for (String[] r : rows("SELECT code,name,(SELECT COUNT(*) FROM route_cable c WHERE c.route_id=r.id) FROM route r"
                        + " WHERE LOCATE(CONCAT(',',r.id,','),?)>0 ORDER BY r.id", "," + j[1] + ","))
                    g.append("&&").append(rec((Object[]) r).replace('@', ' '));
                if (g.length() > j[0].length()) groups.add(g.toString());
            }
            return groups.isEmpty() ? "0" : String.join("@", groups);
        });

        // ---------------- 11. Junction drawings (POST form fields) ----------------
        e("SetJnDevicesPost", p -> !owned("junction", p.n("jnId"), p.org()) ? "0"
                : ok(upd("MERGE INTO jn_drawing(jn_id,org_id,jn_name,devices) KEY(jn_id) VALUES(?,?,?,?)",
                p.n("jnId"), p.org(), p.t("jnName"), p.v("jnColors"))));
        e("SetJnConnectionsPost", p -> !owned("junction", p.n("jnId"), p.org()) ? "0"
                : ok(upd("MERGE INTO jn_drawing(jn_id,org_id,connections,trace) KEY(jn_id) VALUES(?,?,?,?)",
                p.n("jnId"), p.org(), p.v("jnConnections"), p.v("traceData"))));
        e("GetJnDevices", p -> orNull(str("SELECT devices FROM jn_drawing WHERE jn_id=? AND" + sc("org_id"), p.n("jnId"), p.org())));
        e("GetJnConnections", p -> orNull(str("SELECT connections FROM jn_drawing WHERE jn_id=? AND" + sc("org_id"), p.n("jnId"), p.org())));

        // ---------------- 12. Incident types and incidents ----------------
        e("SetIncidentTypes", p -> p.t("description").isBlank() ? "0"
                : "" + ins("INSERT INTO incident_type(org_id,name) VALUES(?,?)", p.org(), p.t("description")));
        e("UpdateIncidentTypes", p -> ok(upd("UPDATE incident_type SET name=? WHERE id=? AND" + sc("org_id"),
                p.t("description"), p.n("incidentTypeId"), p.org())));
        e("GetIncidentTypesById", p -> one("SELECT id,org_id,name FROM incident_type WHERE id=? AND" + sc("org_id"), p.n("incidentTypeId"), p.org()));
        e("GetIncidentTypesByOrgId", p -> list("SELECT id,name FROM incident_type WHERE org_id=? ORDER BY id", p.org()));
        e("DeleteIncidentTypesById", p -> ok(upd("DELETE FROM incident_type WHERE id=? AND" + sc("org_id"), p.n("incidentTypeId"), p.org())));
        e("SetIncident", p -> "" + ins("INSERT INTO incident(org_id,route_id,cable_id,type_id,name,location,status,i_date,i_time,descr,x,y,"
                + "job_des,elapsed,user_id,res_date,res_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", append(new Object[]{p.org()}, incident(p))));
        e("UpdateIncidentById", p -> ok(upd("UPDATE incident SET route_id=?,cable_id=?,type_id=?,name=?,location=?,status=?,i_date=?,i_time=?,"
                + "descr=?,x=?,y=?,job_des=?,elapsed=?,user_id=?,res_date=?,res_time=? WHERE id=? AND" + sc("org_id"),
                append(incident(p), p.n("incidentId"), p.org()))));
        e("UpdateIncidentStatusByIncidentId", p -> ok(upd("UPDATE incident SET status=?,job_des=?,elapsed=?,user_id=?,res_date=?,res_time=?"
                + " WHERE id=? AND" + sc("org_id"), p.t("incidentStatus"), p.t("jobDes"), p.t("elapsedTime"), p.n("userId"),
                unset(p.t("resolvedDate")), unset(p.t("resolvedTime")), p.n("incidentId"), p.org())));
        e("GetIncidentsByIncidentId", p -> one("SELECT i.id,i.route_id,COALESCE(CAST(i.cable_id AS VARCHAR),'null'),COALESCE(i.type_id,0),i.name,"
                + "i.location,i.status,i.i_date,i.i_time,i.descr,i.x,i.y,COALESCE(t.name,''),COALESCE(r.name,''),i.user_id,COALESCE(u.full_name,''),"
                + "i.job_des,COALESCE(NULLIF(i.res_date,''),'null'),COALESCE(NULLIF(i.res_time,''),'null'),i.elapsed" + INCIDENT_JOINS
                + " WHERE i.id=? AND" + sc("i.org_id"), p.n("incidentId"), p.org()));
        e("GetAllIncidentsByOrgId", p -> list(INCIDENT_LIST + " i.status=? AND" + sc("i.org_id") + "ORDER BY i.id DESC",
                p.t("incidentStatus"), p.org()));
        e("RemoveIncidentByIncidentId", p -> ok(upd("DELETE FROM incident WHERE id=? AND" + sc("org_id"), p.n("incidentId"), p.org())));

        // ---------------- 13. Location markers (also note, image, audio, drawing markers) ----------------
        e("SetLocationMarker", p -> one(MARKER + " id=?", ins("INSERT INTO loc_marker(org_id,route_id,name,descr,type,x,y) VALUES(?,?,?,?,?,?,?)",
                p.org(), p.n("routeId"), p.t("locationMarkerName"), p.t("locationMarkerDes"), nz(p.n("locationMarkerType"), 0), p.d("x"), p.d("y"))));
        e("UpdateLocationMarker", p -> upd("UPDATE loc_marker SET name=?,descr=?,route_id=?,type=?,x=COALESCE(?,x),y=COALESCE(?,y) WHERE id=? AND"
                + sc("org_id"), p.t("locationMarkerName"), p.t("locationMarkerDes"), p.n("routeId"), nz(p.n("locationMarkerType"), 0),
                p.d("x"), p.d("y"), p.n("locationMarkerId"), p.org()) == 0 ? "0" : one(MARKER + " id=?", p.n("locationMarkerId")));
        e("GetLocationMarkerById", p -> one("SELECT id,route_id,name,descr,x,y,type FROM loc_marker WHERE id=? AND" + sc("org_id"),
                p.n("locationMarkerId"), p.org()));
        e("RemoveLocationMarkerById", p -> !owned("loc_marker", p.n("locationMarkerId"), p.org())
                ? "0" : ok(deleteMarker(p.n("locationMarkerId"))));
        e("SetLocMarker", p -> {
            int n = 0;   // markers localId@description@name@type@x@y joined by '!'
            for (String m : p.s("locStr").split("!")) {
                String[] f = m.split("@", -1);
                if (f.length < 6) continue;
                ins("INSERT INTO loc_marker(org_id,route_id,name,descr,type,x,y) VALUES(?,?,?,?,?,?,?)", p.org(), p.n("routeId"),
                        clean(f[2]), clean(f[1]), (int) dbl(f[3]), dbl(f[4]), dbl(f[5]));
                n++;
            }
            return "" + n;
        });

        // ---------------- 14. Folder files (files of image, drawing and audio markers) ----------------
        e("SetFolderData", p -> !owned("loc_marker", p.n("locationMarkerId"), p.org()) ? "0"
                : "" + ins("INSERT INTO folder_file(org_id,marker_id,file_type,file_name,unique_name,size) VALUES(?,?,?,?,?,?)", p.org(),
                p.n("locationMarkerId"), p.n("fileType"), p.t("fileName"), p.t("fileUniqueName"), p.t("fileSize")));
        e("GetFolderData", p -> list("SELECT id,marker_id,file_type,file_name,unique_name,size FROM folder_file WHERE marker_id=? AND"
                + sc("org_id") + "ORDER BY id", p.n("locationMarkerId"), p.org()));
        e("DeleteFolderFile", p -> !owned("folder_file", p.n("id"), p.org()) ? "0"
                : ok(deleteFiles("id=?", p.n("id"))));
        e("UploadFolderImage", p -> WaterServer.upload(p, "my_file", "pfldimage") == null ? "0" : "OK");
        e("UploadFolderDrawing", p -> WaterServer.upload(p, "my_file", "pflddrawing") == null ? "0" : "OK");
        e("UploadFolderAudio", p -> WaterServer.upload(p, "my_file", "pfldaudio") == null ? "0" : "OK");

        // ---------------- 15. Loops ----------------
        e("SetLoopDetails", p -> !owned("route_cable", p.n("cableId"), p.org()) ? "0"
                : one(LOOP + " l.id=?", ins("INSERT INTO loop_marker(org_id,cable_id,distance,descr,x,y) VALUES(?,?,?,?,?,?)", p.org(), p.n("cableId"),
                p.t("distance"), p.t("description"), p.d("x"), p.d("y"))));
        e("UpdateLoopDetails", p -> upd("UPDATE loop_marker SET cable_id=?,distance=?,descr=?,x=COALESCE(?,x),y=COALESCE(?,y) WHERE id=? AND"
                + sc("org_id"), p.n("cableId"), p.t("distance"), p.t("description"), p.d("x"), p.d("y"), p.n("loopId"), p.org()) == 0 ? "0"
                : one(LOOP + " l.id=?", p.n("loopId")));
        e("GetLoopByLoopId", p -> one(LOOP + " l.id=? AND" + sc("l.org_id"), p.n("loopId"), p.org()));
        e("RemoveLoopbyLoopId", p -> ok(upd("DELETE FROM loop_marker WHERE id=? AND" + sc("org_id"), p.n("loopId"), p.org())));

        // ---------------- 16. Patches ----------------
        e("SetPatchMarker", p -> one(PATCH + " m.id=?", ins("INSERT INTO patch(org_id,route_id,cable_id,colors,descr,x,y) VALUES(?,?,?,?,?,?,?)", p.org(),
                p.n("routeId"), p.n("cableId"), fix12(p.t("patchColorStr")), p.t("patchDesc"), p.d("x"), p.d("y"))));
        e("UpdatePatchMarker", p -> upd("UPDATE patch SET route_id=?,cable_id=?,colors=?,descr=?,x=COALESCE(?,x),y=COALESCE(?,y) WHERE id=? AND"
                + sc("org_id"), p.n("routeId"), p.n("cableId"), fix12(p.t("patchColorStr")), p.t("patchDesc"), p.d("x"), p.d("y"),
                p.n("pmId"), p.org()) == 0 ? "0" : one(PATCH + " m.id=?", p.n("pmId")));
        e("GetPatchByID", p -> one(PATCH + " m.id=? AND" + sc("m.org_id"), p.n("pmId"), p.org()));
        e("RemovePatchMarker", p -> ok(upd("DELETE FROM patch WHERE id=? AND" + sc("org_id"), p.n("pmId"), p.org())));

        // ---------------- 17. WiFi markers ----------------
        // the Wi-Fi record: id#name#range (m)#description#route name#route id#lat#lng (FragmentAddWifiMarker, ViewWifiMarker)
        e("SetWiFiMarker", p -> one(WIFI + " w.id=?", ins("INSERT INTO wifi(org_id,route_id,name,range_m,descr,x,y) VALUES(?,?,?,?,?,?,?)", p.org(),
                p.n("routeId"), p.t("wifiName"), p.t("wifiRange"), p.t("wifiDes"), p.d("x"), p.d("y"))));
        e("UpdateWiFiMarker", p -> upd("UPDATE wifi SET route_id=?,name=?,range_m=?,descr=?,x=COALESCE(?,x),y=COALESCE(?,y) WHERE id=? AND"
                + sc("org_id"), p.n("routeId"), p.t("wifiName"), p.t("wifiRange"), p.t("wifiDes"), p.d("x"), p.d("y"),
                p.n("wifiId"), p.org()) == 0 ? "0" : one(WIFI + " w.id=?", p.n("wifiId")));
        e("GetWiFiMarkerById", p -> one(WIFI + " w.id=? AND" + sc("w.org_id"), p.n("wifiId"), p.org()));
        e("RemoveWifiMarker", p -> ok(upd("DELETE FROM wifi WHERE id=? AND" + sc("org_id"), p.n("wifiId"), p.org())));

        // ---------------- 18. Patrol ----------------
        e("SetPatrol", p -> "" + ins("INSERT INTO patrol(org_id,route_id,severity,remarks,r_date,r_time,x,y,user_id) VALUES(?,?,?,?,?,?,?,?,?)",
                p.org(), p.n("routeId"), nz(p.n("severity"), 1), p.t("remarks"), date(p.s("rDate")), p.t("rTime"), p.d("x"), p.d("y"), p.n("userId")));
        e("UpdatePatrol", p -> ok(upd("UPDATE patrol SET route_id=?,severity=?,remarks=?,r_date=COALESCE(?,r_date),r_time=?,user_id=COALESCE(?,user_id)"
                + " WHERE id=? AND" + sc("org_id"), p.n("routeId"), nz(p.n("severity"), 1), p.t("remarks"), date(p.s("rDate")), p.t("rTime"),
                p.n("userId"), p.n("id"), p.org())));
        e("GetPatrol", p -> list(PATROL + " t.org_id=? AND LOCATE(CONCAT(',',t.user_id,','),?)>0 AND t.r_date=? AND (?=0 OR t.severity=?)"
                + " ORDER BY t.id", p.org(), csv(p.s("userId")), date(p.s("rDate")), nz(p.n("severity"), 0), nz(p.n("severity"), 0)));
        e("DeletePatrol", p -> ok(upd("DELETE FROM patrol WHERE id=? AND" + sc("org_id"), p.n("id"), p.org())));
        e("DeletePatrolByDate", p -> {
            if (date(p.s("rDate")) == null) return "0";
            upd("DELETE FROM patrol WHERE org_id=? AND LOCATE(CONCAT(',',user_id,','),?)>0 AND r_date=?", p.org(), csv(p.s("userId")), date(p.s("rDate")));
            return "1";
        });

        // ---------------- 19. Fibre tracking and loss settings ----------------
        e("GetFibberTracking", p -> fibreReply(p, false));
        e("GetFiberTrackingLoss", p -> fibreReply(p, true));
        e("GetGeneralLossVal", p -> one("SELECT id,loss_per_km FROM org WHERE id=?", p.org()));

        // ---------------- 20. Network designs ----------------
        e("SetNetworkDesign", p -> p.t("name").isBlank() ? "0" : "" + ins("INSERT INTO design(org_id,name,descr,ndata) VALUES(?,?,?,?)",
                p.org(), p.t("name"), p.t("description"), p.t("networkData")));
        e("UpdateNetworkDesign", p -> ok(upd("UPDATE design SET name=?,descr=?,ndata=? WHERE id=? AND" + sc("org_id"),
                p.t("name"), p.t("description"), p.t("networkData"), p.n("nId"), p.org())));
        e("GetOneNetworkDesign", p -> one("SELECT id,name,descr,org_id,ndata FROM design WHERE id=? AND" + sc("org_id"), p.n("nId"), p.org()));
        e("GetAllNetworkDesign", p -> list("SELECT d.id,d.name,d.descr,d.org_id,o.name FROM design d JOIN org o ON o.id=d.org_id WHERE"
                + sc("d.org_id") + "ORDER BY d.id", p.org()));
        e("RemoveNetworkDesign", p -> ok(upd("DELETE FROM design WHERE id=? AND" + sc("org_id"), p.n("nId"), p.org())));
        e("SetNDAdetails", p -> p.t("name").isBlank() ? "0" : "" + ins("INSERT INTO nda(org_id,name,descr) VALUES(?,?,?)",
                p.org(), p.t("name"), p.t("description")));
        e("UpdateNDAdetails", p -> ok(upd("UPDATE nda SET name=?,descr=? WHERE id=? AND" + sc("org_id"), p.t("name"), p.t("description"),
                p.n("ndaId"), p.org())));
        e("SetNDAdvDeviceData", p -> ok(upd("UPDATE nda SET device_data=? WHERE id=? AND" + sc("org_id"), p.v("deviceData"), p.n("ndaId"), p.org())));
        e("SetNDAdvConnectionData", p -> ok(upd("UPDATE nda SET con_data=? WHERE id=? AND" + sc("org_id"), p.v("conData"), p.n("ndaId"), p.org())));
        e("GetNDAdvDeviceData", p -> orNull(str("SELECT device_data FROM nda WHERE id=? AND" + sc("org_id"), p.n("ndaId"), p.org())));
        e("GetNDAdvConnectionData", p -> orNull(str("SELECT con_data FROM nda WHERE id=? AND" + sc("org_id"), p.n("ndaId"), p.org())));
        e("GetAllNDAdetails", p -> list("SELECT d.id,d.name,d.descr,d.org_id,o.name FROM nda d JOIN org o ON o.id=d.org_id WHERE"
                + sc("d.org_id") + "ORDER BY d.id", p.org()));
        e("RemoveNDAdetails", p -> ok(upd("DELETE FROM nda WHERE id=? AND" + sc("org_id"), p.n("ndaId"), p.org())));

        // ---------------- 21. Dealer allotments and sales ----------------
        // credits are allotted by the master org, or by a dealer to itself after an in-app purchase
        e("SetDLRAllotmennt", p -> {
            int m = nz(p.n("masterOrgId"), 0), org = nz(p.org(), 0), o = nz(p.n("aOrgUnits"), 0), u = nz(p.n("aUserUnits"), 0);
            if (m != 1 && m != org || upd("UPDATE org SET org_credits=org_credits+?,user_credits=user_credits+? WHERE id=? AND role IN (3,4)",
                    o, u, org) == 0) return "0";
            return "" + ins("INSERT INTO allotment(org_id,a_date,org_units,user_units,remarks,master_org_id) VALUES(?,?,?,?,?,?)",
                    org, p.t("aDate"), o, u, p.t("remarks"), m);
        });
        e("UpdateDLRAllotmennt", p -> {
            String[] a = row("SELECT org_units,user_units FROM allotment WHERE id=? AND org_id=?", p.n("aId"), p.org());
            if (a == null || nz(p.n("masterOrgId"), 0) != 1) return "0";
            int o = nz(p.n("aOrgUnits"), 0), u = nz(p.n("aUserUnits"), 0);
            upd("UPDATE org SET org_credits=org_credits+?,user_credits=user_credits+? WHERE id=?", o - (int) dbl(a[0]), u - (int) dbl(a[1]), p.org());
            return ok(upd("UPDATE allotment SET a_date=?,org_units=?,user_units=?,remarks=? WHERE id=?", p.t("aDate"), o, u, p.t("remarks"), p.n("aId")));
        });
        e("getDLRAllotmenntByOrgId", p -> list("SELECT id,org_id,a_date,org_units,user_units,remarks FROM allotment WHERE org_id=? ORDER BY id DESC", p.org()));
        e("RemoveDLRAllotmennt", p -> {
            String[] a = row("SELECT org_units,user_units FROM allotment WHERE id=? AND org_id=?", p.n("aId"), p.org());
            if (a == null || nz(p.n("masterOrgId"), 0) != 1) return "0";
            upd("UPDATE org SET org_credits=GREATEST(0,org_credits-?),user_credits=GREATEST(0,user_credits-?) WHERE id=?", (int) dbl(a[0]), (int) dbl(a[1]), p.org());
            return ok(upd("DELETE FROM allotment WHERE id=?", p.n("aId")));
        });
        e("GetAllDLR_Sales", p -> list("SELECT id,dealer_id,org_id,org_name," + fmt("s_date") + ",org_credits,user_credits,txt,paid,"
                + "COALESCE(" + fmt("paid_date") + ",''),'-' FROM sale WHERE dealer_id=? ORDER BY id DESC", p.org()));
        e("UpdateDLRPaymentFlag", p -> nz(p.org(), 0) != 1 ? "0" : ok(upd("UPDATE sale SET paid=1,paid_date=? WHERE LOCATE(CONCAT(',',id,','),?)>0",
                today(), csv(p.s("dlrSId")))));
    }

    // ---------------- 22. Map screen (FragmentHome): loads by id lists, marker moves, stored files ----------------
    // Lists take comma lists of ids (routeIds, incidentIds, jnIds, ids) and answer in the layout of the
    // matching list or record endpoint above.
    /** Storage for the files of image, drawing and audio markers (KB) that GetFolderSize reports against. */
    static final int FILE_QUOTA_KB = 100 * 1024;
    /** The 12 fibre colours (R.array.fiber_colors_array of the app) and their names. */
    private static final int[] FIBRE_COLOURS = {-16702794, -1076480, -14899200, -6857699, -7763575, -1052689, -899786, -16777216,
            -5091, -7405214, -308482, -16718337};
    private static final String[] FIBRE_NAMES = {"Blue", "Orange", "Green", "Brown", "Slate", "White", "Red", "Black", "Yellow",
            "Violet", "Rose", "Aqua"};

    static {
        e("GetIncidentsByRouteIds", p -> list(INCIDENT_LIST + " LOCATE(CONCAT(',',i.route_id,','),?)>0 AND" + sc("i.org_id") + "ORDER BY i.id",
                csv(p.s("routeIds")), p.org()));
        e("GetIncidentsByIncidentIds", p -> list(INCIDENT_LIST + " LOCATE(CONCAT(',',i.id,','),?)>0 AND" + sc("i.org_id") + "ORDER BY i.id",
                csv(p.s("incidentIds")), p.org()));
        e("GetJunctionsByRouteIds", p -> list(JUNCTIONS + sc("j.org_id") + "AND EXISTS(SELECT 1 FROM route r WHERE LOCATE(CONCAT(',',r.id,','),?)>0"
                + " AND LOCATE(CONCAT(',',r.id,','),CONCAT(',',j.routes,','))>0) ORDER BY j.id", p.org(), csv(p.s("routeIds"))));
        e("GetJunctionsByJnIds", p -> list(JUNCTIONS + sc("j.org_id") + "AND LOCATE(CONCAT(',',j.id,','),?)>0 ORDER BY j.id", p.org(), csv(p.s("jnIds"))));
        e("GetLocationMarkersByRouteIds", p -> list(MARKER + " LOCATE(CONCAT(',',route_id,','),?)>0 AND" + sc("org_id") + "ORDER BY id",
                csv(p.s("routeIds")), p.org()));
        e("GetLoopsByRouteIds", p -> list(LOOP + " LOCATE(CONCAT(',',c.route_id,','),?)>0 AND" + sc("l.org_id") + "ORDER BY l.id",
                csv(p.s("routeIds")), p.org()));
        e("GetPatchesByRouteIds", p -> list(PATCH + " LOCATE(CONCAT(',',m.route_id,','),?)>0 AND" + sc("m.org_id") + "ORDER BY m.id",
                csv(p.s("routeIds")), p.org()));
        e("GetWiFiMarkersByRouteIds", p -> list(WIFI + " LOCATE(CONCAT(',',w.route_id,','),?)>0 AND" + sc("w.org_id") + "ORDER BY w.id",
                csv(p.s("routeIds")), p.org()));
        e("GetPatrolByIds", p -> list(PATROL + " LOCATE(CONCAT(',',t.id,','),?)>0 AND" + sc("t.org_id") + "ORDER BY t.id",
                csv(p.s("ids")), p.org()));
        // a marker moved on the map: markerType loc (location, note, image, drawing, audio), loop, patch, wifi, patrol, incident, junction
        e("UpdateMarkerPosition", p -> {
            String table = MARKER_TABLES.get(p.s("markerType"));
            return table == null || p.d("x") == null || p.d("y") == null ? "0"
                    : ok(upd("UPDATE " + table + " SET x=?,y=? WHERE id=? AND" + sc("org_id"), p.d("x"), p.d("y"), p.n("id"), p.org()));
        });
        // size of the organisation's stored marker files and the quota: usedKB#quotaKB
        e("GetFolderSize", p -> rec(str("SELECT ROUND(COALESCE(SUM(CAST(size AS DOUBLE)),0),1) FROM folder_file WHERE org_id=?", p.org()),
                FILE_QUOTA_KB));
    }

    /**
     * GetFibberTracking / GetFiberTrackingLoss replies, made from the steps of trace(). Without loss,
     * records joined by "&&": "P#routeId#colour#lat,lng;lat,lng;..." the route of a traced cable
     * fibre, and "T#title#id#km#colours#cableIds#colourNames#statuses#lat#lng", a point where the
     * fibre can be picked for a loss calculation (FiberCalInputActivity's markerData): the end of
     * every traced cable, and every junction the fibre passes with the traced cables on its routes;
     * km counts from the start, statuses are I (internet), D (TV) or empty, with a closing "-".
     * With loss, points joined by '!', each "lat~lng~title~markerData", markerData being
     * ViewFibreTrackingMarker's: per device a core "name@in@out@in@out..." and per cable
     * "code@in@out", cores joined by "&&", each in/out entry name#colour#terminalIndex#terminal#signal#boxOutput.
     */
    static String fibreReply(Req p, boolean withLoss) throws SQLException {
        List<String[]> steps = trace(p);
        if (steps.isEmpty()) return "0";
        String colour = p.s("color").trim();
        double perKm = dbl(p.s("lossFactor")), km = 0;
        List<String> out = new ArrayList<>();
        List<String[]> cables = new ArrayList<>();   // routeId, cableId, colour name, status
        Map<String, Map<String, List<String[]>>> junctions = new java.util.LinkedHashMap<>();   // jnId -> sprite -> steps
        Map<String, Double> reached = new HashMap<>();   // jnId -> km where the fibre reaches the junction
        for (String[] f : steps) {
            if (f[0].equals("D")) {
                reached.putIfAbsent(f[1], km);
                junctions.computeIfAbsent(f[1], k -> new java.util.LinkedHashMap<>()).computeIfAbsent(f[5], k -> new ArrayList<>()).add(f);
                continue;
            }
            km += dbl(f[6]);
            List<String[]> pts = rows("SELECT lat,lng FROM route_pt WHERE route_id=? ORDER BY pt", (int) dbl(f[2]));
            if (pts.isEmpty()) continue;
            String[] end = pts.get(pts.size() - 1);
            String code = name(f[4].isEmpty() ? f[5] : f[4]);
            if (withLoss) {
                double after = dbl(f[7]), before = after + perKm * dbl(f[6]);
                out.add(end[0] + "~" + end[1] + "~" + code + "~" + code + "@" + name(f[5]) + "#" + colour + "#0#-#" + signal(before) + "#1@"
                        + code + "#" + colour + "#0#-#" + signal(after) + "#1");
                continue;
            }
            StringBuilder path = new StringBuilder("P#" + f[2] + "#" + colour + "#");
            for (String[] v : pts) path.append(v == pts.get(0) ? "" : ";").append(v[0]).append(',').append(v[1]);
            out.add(path.toString());
            String[] fibre = fibre(f[1], colour);
            cables.add(new String[]{f[2], f[1], fibre[0], fibre[1]});
            out.add(rec("T", code, f[1], String.format(Locale.US, "%.3f", km), colour, f[1], fibre[0], fibre[1] + ",-", end[0], end[1]));
        }
        for (Map.Entry<String, Map<String, List<String[]>>> j : junctions.entrySet()) {
            String[] first = j.getValue().values().iterator().next().get(0);
            if (withLoss) {
                List<String> cores = new ArrayList<>();
                for (List<String[]> s : j.getValue().values()) {
                    String[] in = s.stream().filter(f -> f[7].equals("0")).findFirst().orElse(s.get(0));
                    StringBuilder core = new StringBuilder(in[6].isEmpty() ? "Device " + (1 + (int) dbl(in[5])) : name(in[6]));
                    for (String[] f : s) if (f != in) core.append('@').append(ferrule(in, colour)).append('@').append(ferrule(f, colour));
                    if (s.size() == 1) core.append('@').append(ferrule(in, colour));
                    cores.add(core.toString());
                }
                out.add(first[3] + "~" + first[4] + "~" + name(first[2]) + "~" + String.join("&&", cores));
                continue;
            }
            String routes = csv(String.valueOf(str("SELECT routes FROM junction WHERE id=?", (int) dbl(j.getKey()))));
            List<String> ids = new ArrayList<>(), names = new ArrayList<>(), status = new ArrayList<>(), colours = new ArrayList<>();
            for (String[] c : cables)
                if (routes.contains("," + c[0] + ",") && !ids.contains(c[1])) {
                    ids.add(c[1]);
                    colours.add(colour);
                    names.add(c[2]);
                    status.add(c[3]);
                }
            if (!ids.isEmpty())
                out.add(rec("T", name(first[2]), j.getKey(), String.format(Locale.US, "%.3f", reached.get(j.getKey())),
                        String.join(",", colours), String.join(",", ids), String.join("@", names), String.join(",", status) + ",-",
                        first[3], first[4]));
        }
        return out.isEmpty() ? "0" : String.join(withLoss ? "!" : "&&", out);
    }

    /** {colour name, status} of a cable fibre: status I (internet use), D (TV use) or empty. */
    static String[] fibre(String cableId, String colour) throws SQLException {
        int pos = -1;
        for (int i = 0; i < 12; i++) if (String.valueOf(FIBRE_COLOURS[i]).equals(colour)) pos = i;
        String[] c = row("SELECT user_status,internet_use FROM route_cable WHERE id=?", (int) dbl(cableId));
        String status = pos < 0 || c == null ? "" : fix12(c[1]).charAt(pos) == 'T' ? "I" : fix12(c[0]).charAt(pos) == 'T' ? "D" : "";
        return new String[]{pos < 0 ? "Fibre" : FIBRE_NAMES[pos], status};
    }

    /** A device terminal step of trace() as a ferrule entry of ViewFibreTrackingMarker. */
    static String ferrule(String[] f, String colour) {
        return (f[6].isEmpty() ? "Device" : name(f[6])) + "#" + colour + "#" + f[7] + "#" + (1 + (int) dbl(f[7])) + "#" + signal(dbl(f[8])) + "#0";
    }

    static String signal(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /** A name placed inside the tracking replies: none of their separators. */
    static String name(String s) {
        String n = s.replaceAll("[#@!~&,;]", " ").trim();
        return n.isEmpty() ? "-" : n;
    }

    // ---------------- dispatch ----------------

    private static final Pattern WRITES = Pattern.compile("(Set|Update|Remove|Delete|Extend|Assign|Assgin|Upload).*|ImageSaveLog");
    private static final String[] WHAT = {"routeName", "clusterName", "jnName", "orgName", "userName", "cableTypeName", "msoName",
            "deviceName", "devName", "incidentName", "incidentTypeName", "locationMarkerName", "locMarkerName", "loopName", "wifiName",
            "cableName", "custName", "name", "title", "description", "fileName", "filePath", "routeCode", "cableCode"};

    /**
     * Runs one endpoint. Successful writes carrying an orgId go to that organisation's activity log
     * (GetActivityLog).
     */
    static String call(String name, Api h, Req p) throws Exception {
        String r = h.call(p);
        if (p.org() != null && r != null && !r.isEmpty() && !r.equals("0") && WRITES.matcher(name).matches()) {
            String what = "";
            for (String k : WHAT) if (!p.t(k).isBlank()) { what = " " + p.t(k); break; }
            String who = p.has("masterloginId") ? p.t("masterloginId") : p.t("loginId");
            ins("INSERT INTO activity(org_id,kind,login,txt,ts) VALUES(?,'A',?,?,?)", p.org(), who.isEmpty() ? "-" : who, name + what, now());
        }
        return r;
    }

    /** A map data request (route drawing); counted as "map API calls" by GetNoOfCallsByOrgId. */
    static void mapCall(Req p) throws SQLException {
        ins("INSERT INTO activity(org_id,kind,login,txt,ts) VALUES(?,'M',?,?,?)", p.org(), p.t("loginId"), "map", now());
    }

    /** Calls carrying sessionId must carry the one the login (loginId) last received. */
    static boolean session(Req p) throws SQLException {
        return !p.has("sessionId") || num("SELECT COUNT(*) FROM app_user WHERE login_name=? AND session_id=?", p.s("loginId"), p.s("sessionId")) > 0;
    }

    // ---------------- helpers of several entries ----------------

    private static final SecureRandom RANDOM = new SecureRandom();

    static String token(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return b.toString();
    }

    /** Stands in for the e-mail the real server sends. */
    static void mail(String to, String subject, String body) {
        System.out.println("[WaterServer mail] to: " + (to == null || to.isEmpty() ? "(no e-mail)" : to) + " | " + subject + " | " + body);
    }

    static boolean loginTaken(String login, Integer exceptUserId) throws SQLException {
        return num("SELECT COUNT(*) FROM app_user WHERE login_name=? AND id<>?", login, nz(exceptUserId, 0)) > 0;
    }

    /** user type -> message kind of UpdateUserTypeMessage: 0/1 admin, 2 user, others viewer. */
    static int msgKind(String userType) {
        int t = (int) dbl(userType);
        return t <= 1 ? 0 : t == 2 ? 1 : 2;
    }

    /** fromDate..toDate (dd-MM-yyyy, both included) as [start, end) timestamps; today when missing. */
    static LocalDateTime[] period(Req p) {
        LocalDate from = date(p.s("fromDate")), to = date(p.s("toDate"));
        from = from == null ? today() : from;
        to = to == null ? today() : to;
        return new LocalDateTime[]{from.atStartOfDay(), to.plusDays(1).atStartOfDay()};
    }

    /** Validity runs on from its end, or from today when it has passed. */
    static boolean extend(Integer org, int days) throws SQLException {
        String till = str("SELECT valid_till FROM org WHERE id=?", org);
        if (till == null) return false;
        LocalDate v = LocalDate.parse(till);
        return upd("UPDATE org SET valid_till=? WHERE id=?", (v.isBefore(today()) ? today() : v).plusDays(days), org) > 0;
    }

    /** New organisation with its admin user (type 0) and the base devices of its role; mails the credentials. */
    static long newOrg(String name, String email, String phone, String remarks, int users, int role, int days, String trial,
                       int master, String country, String licence, String refCode, Integer mode, String admin, String login,
                       String password) throws SQLException {
        String code;
        do code = token(6); while (num("SELECT COUNT(*) FROM org WHERE code=?", code) > 0);
        LocalDate till = today().plusDays(days);
        long id = ins("INSERT INTO org(name,email,phone,remarks,address,total_users,status,role,valid_till,trial,created,code,ref_code,mode,"
                + "master_org_id,country,license_type) VALUES(?,?,?,?,'',?,1,?,?,?,?,?,?,?,?,?,?)", name, email, phone, remarks, users,
                role, till, trial, today(), code, refCode, nz(mode, 1), master, country, licence);
        ins("INSERT INTO app_user(org_id,full_name,login_name,password,user_type,status) VALUES(?,?,?,?,0,1)",
                id, admin.isBlank() ? login : admin, login, password);
        upd("INSERT INTO device(org_id,name,color,term_colors,term_names,loss,dev_type,cust_dp) SELECT ?,d.name,d.color,d.term_colors,"
                + "d.term_names,d.loss,d.dev_type,d.cust_dp FROM device d JOIN role_device x ON x.device_id=d.id WHERE x.role=? ORDER BY d.id", id, role);
        if (email != null)
            mail(email, "Organisation " + name + " registered", "login name: " + login + ", password: " + password
                    + ", valid till " + till.format(DMY));
        return id;
    }

    /**
     * The master organisation (orgId 1, the first row) and its admin, made once from the start arguments; then the
     * demo organisation at orgId DEMO_ORG, made while no id has reached it (its admin "demo" is printed), the ids
     * going on after it.
     */
    static void createMaster(String login, String password, int days) throws SQLException {
        if (num("SELECT COUNT(*) FROM org") == 0)
            newOrg("Master", null, "", "", MASTER_USERS, 1, days, "F", 0, "", "", "", 1, login, login, password);
        if (num("SELECT COUNT(*) FROM org WHERE id>=?", DEMO_ORG) == 0) {
            upd("ALTER TABLE org ALTER COLUMN id RESTART WITH ?", DEMO_ORG);
            newOrg("Demo", "", "", "", 1, 2, DEMO_DAYS, "T", 1, "", "D", "", 1, "Demo", "demo", token(8));
        }
    }

    /**
     * A Demo registration: a login (type 1, Admin) in the demo organisation, which then stays valid DEMO_DAYS on;
     * mails the login. Returns the organisation, 0 when there is no demo organisation.
     */
    static long demoLogin(String user, String login, String email) throws SQLException {
        if (upd("UPDATE org SET valid_till=GREATEST(valid_till,?) WHERE id=? AND license_type='D'", today().plusDays(DEMO_DAYS), DEMO_ORG) == 0) return 0;
        String password = token(8);
        ins("INSERT INTO app_user(org_id,full_name,login_name,password,user_type,status) VALUES(?,?,?,?,1,1)", DEMO_ORG, user, login, password);
        mail(email, "Demo login", "login name: " + login + ", password: " + password);
        return DEMO_ORG;
    }

    /** Route details of SetOrphanRoute1 / UpdateRoute / SetSplitRoutes, in ROUTE_COLS order. */
    static Object[] routeDetails(Req p) {
        return new Object[]{p.t("routeCode"), p.t("routeName"), p.t("remarks"), p.t("pipeType"), nz(p.n("pipeTypeId"), 0),
                mm(p.s("diameter")), p.t("instDate"), p.t("outerColor"), nz(p.n("manufacture"), 0), nz(p.n("flowDirection"), 0)};
    }

    /** Incident fields of SetIncident / UpdateIncidentById, from routeId to resolvedTime. */
    static Object[] incident(Req p) {
        return new Object[]{p.n("routeId"), p.n("cableTypeId"), p.n("incidentTypeId"), p.t("incidentName"), p.t("incidentLocation"),
                p.t("incidentStatus"), p.t("incidentDate"), p.t("incidentTime"), p.t("Description"), p.d("x"), p.d("y"), p.t("jobDes"),
                p.t("elapsedTime"), p.n("userId"), unset(p.t("resolvedDate")), unset(p.t("resolvedTime"))};
    }

    static String unset(String s) {
        return s.equals("null") ? "" : s;
    }

    static Object[] prepend(Object a, Object b, Object[] rest) {
        return append(new Object[]{a, b}, rest);
    }

    static Object[] append(Object[] first, Object... more) {
        Object[] r = java.util.Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, r, first.length, more.length);
        return r;
    }

    static String orNull(String s) {
        return s == null || s.isEmpty() ? "null" : s;
    }

    /** Whether row id of that table belongs to the asking organisation (see sc). */
    static boolean owned(String table, Integer id, Integer org) throws SQLException {
        return num("SELECT COUNT(*) FROM " + table + " WHERE id=? AND" + sc("org_id"), id, org) > 0;
    }

    /** ",id,id," of the org's junctions whose drawing places catalogue device devId (sprite field 14). */
    static String junctionsWithDevice(Integer org, String devId) throws SQLException {
        StringBuilder b = new StringBuilder(",");
        for (String[] d : rows("SELECT jn_id,devices FROM jn_drawing WHERE" + sc("org_id"), org))
            for (String sprite : d[1].split("!")) {
                String[] f = sprite.split("@", -1);
                if (f.length > 14 && !f[14].isEmpty() && f[14].equals(devId.trim())) {
                    b.append(d[0]).append(',');
                    break;
                }
            }
        return b.toString();
    }

    /** Deletes folder-file rows (condition on folder_file) and their stored files; returns the rows deleted. */
    static int deleteFiles(String where, Object... a) throws SQLException {
        for (String[] f : rows("SELECT file_type,unique_name FROM folder_file WHERE " + where, a)) {
            String dir = FOLDER_DIRS.get((int) dbl(f[0]));
            if (dir != null) WaterServer.stored(dir, f[1]).delete();
        }
        return upd("DELETE FROM folder_file WHERE " + where, a);
    }

    static int deleteMarker(Object id) throws SQLException {
        deleteFiles("marker_id=?", id);
        return upd("DELETE FROM loc_marker WHERE id=?", id);
    }

    static int deleteCable(Object id) throws SQLException {
        upd("DELETE FROM loop_marker WHERE cable_id=?", id);
        upd("DELETE FROM patch WHERE cable_id=?", id);
        return upd("DELETE FROM route_cable WHERE id=?", id);
    }

    /** A route with its vertices, cables (loops, patches), markers (files) and incidents. */
    static int deleteRoute(Object id) throws SQLException {
        for (String[] c : rows("SELECT id FROM route_cable WHERE route_id=?", id)) deleteCable(c[0]);
        for (String[] m : rows("SELECT id FROM loc_marker WHERE route_id=?", id)) deleteMarker(m[0]);
        upd("DELETE FROM patch WHERE route_id=?", id);
        upd("DELETE FROM incident WHERE route_id=?", id);
        upd("DELETE FROM route_pt WHERE route_id=?", id);
        upd("DELETE FROM route_pt_old WHERE route_id=?", id);
        return upd("DELETE FROM route WHERE id=?", id);
    }

    /** An organisation with all its data and stored files. */
    static int deleteOrg(int org) throws SQLException {
        deleteFiles("org_id=?", org);
        for (String[] f : rows("SELECT name FROM device_image WHERE org_id=?", org)) {
            WaterServer.stored("pdata", f[0]).delete();
        }
        upd("DELETE FROM route_pt WHERE route_id IN (SELECT id FROM route WHERE org_id=?)", org);
        upd("DELETE FROM route_pt_old WHERE route_id IN (SELECT id FROM route WHERE org_id=?)", org);
        for (String t : new String[]{"app_user", "user_msg", "login_log", "activity", "cluster", "route", "cable_type", "route_cable", "mso",
                "device", "device_image", "junction", "jn_drawing", "customer", "incident_type", "incident", "loc_marker", "loop_marker",
                "patch", "wifi", "patrol", "design", "nda", "allotment"})
            upd("DELETE FROM " + t + " WHERE org_id=?", org);
        return upd("DELETE FROM org WHERE id=?", org);
    }

    /**
     * GetFibberTracking / GetFiberTrackingLoss: follows one fibre through the organisation's junction
     * drawings. A fibre of a route cable is node C:cableId:colour (the same at both ends of the
     * cable); a device terminal is D:jnId:spriteIndex:terminal. The traceData links of the drawings
     * join them; inside a device the input (terminal 0) feeds every output and an output leads back
     * to the input. Start: the cable fibre (cableId, color), or for devType 0/2 the terminal
     * devTermId of sprite devNo in junction jnId. Returns the steps in the order reached:
     * {C, routeCableId, routeId, colour, cableCode, routeName, km, signal} and
     * {D, jnId, jnName, lat, lng, spriteIndex, heading, terminal, signal}; signal: loss (input signal) less
     * lossFactor per km of cable and the device's output loss (sprite field 11, CSV per output). None when the start is unknown.
     */
    static List<String[]> trace(Req p) throws SQLException {
        Integer org = p.org();
        Map<String, List<String>> links = new HashMap<>();
        Map<String, String[]> sprites = new HashMap<>(), junctions = new HashMap<>();
        for (String[] d : rows("SELECT d.jn_id,d.devices,d.trace,j.name,j.x,j.y FROM jn_drawing d JOIN junction j ON j.id=d.jn_id WHERE"
                + sc("j.org_id"), org)) {
            junctions.put(d[0], new String[]{d[3], d[4], d[5]});
            for (String s : d[1].split("!")) {
                String[] f = s.split("@", -1);
                if (f.length > 11) sprites.put(d[0] + ":" + f[0], f);
            }
            for (String l : d[2].split("@")) {
                String[] f = l.split(",", -1);
                if (f.length < 12) continue;
                String a = f[2].equals("1") ? "C:" + f[8] + ":" + f[6] : "D:" + d[0] + ":" + f[0] + ":" + f[4];
                String b = f[3].equals("1") ? "C:" + f[9] + ":" + f[7] : "D:" + d[0] + ":" + f[1] + ":" + f[5];
                links.computeIfAbsent(a, k -> new ArrayList<>()).add(b);
                links.computeIfAbsent(b, k -> new ArrayList<>()).add(a);
            }
        }
        boolean fromCable = nz(p.n("devType"), 1) == 1;
        String start = fromCable ? "C:" + p.n("cableId") + ":" + p.s("color").trim()
                : "D:" + p.n("jnId") + ":" + p.n("devNo") + ":" + nz(p.n("devTermId"), 0);
        if (fromCable ? !owned("route_cable", p.n("cableId"), org)
                : !sprites.containsKey(p.n("jnId") + ":" + p.n("devNo"))) return List.of();
        double perKm = dbl(p.s("lossFactor"));
        Map<String, Double> signal = new HashMap<>(Map.of(start, dbl(p.s("loss"))));
        Set<String> inside = new HashSet<>();   // device terminals reached from inside the device
        Deque<String> queue = new ArrayDeque<>(List.of(start));
        List<String[]> steps = new ArrayList<>();
        while (!queue.isEmpty()) {
            String node = queue.poll();
            String[] k = node.split(":");
            double v = signal.get(node);
            List<String> next = new ArrayList<>(links.getOrDefault(node, List.of()));
            List<Double> values = new ArrayList<>();
            String[] step;
            if (k[0].equals("C")) {
                String[] c = row("SELECT c.route_id,c.code,r.name," + dist("c.route_id") + " FROM route_cable c JOIN route r ON r.id=c.route_id"
                        + " WHERE c.id=?", (int) dbl(k[1]));
                if (c == null) continue;
                v -= perKm * dbl(c[3]);
                step = new String[]{"C", k[1], c[0], k[2], c[1], c[2], c[3], signal(v)};
            } else {
                String[] s = sprites.get(k[1] + ":" + k[2]), j = junctions.get(k[1]);
                if (j == null) continue;
                step = new String[]{"D", k[1], j[0], j[1], j[2], k[2], s == null ? "" : s[6], k[3], signal(v)};
                if (s != null && !inside.contains(node)) {
                    int terms = s[5].split(",", -1).length;
                    if (k[3].equals("0")) {
                        String[] loss = s[11].split(",");
                        for (int t = 1; t < terms; t++) {
                            next.add(0, "D:" + k[1] + ":" + k[2] + ":" + t);
                            values.add(0, v - (t - 1 < loss.length ? dbl(loss[t - 1]) : 0));
                        }
                    } else {
                        next.add(0, "D:" + k[1] + ":" + k[2] + ":0");
                        values.add(0, v);
                    }
                }
            }
            steps.add(step);
            for (int i = 0; i < next.size(); i++)
                if (!signal.containsKey(next.get(i))) {
                    if (i < values.size()) inside.add(next.get(i));
                    signal.put(next.get(i), i < values.size() ? values.get(i) : v);
                    queue.add(next.get(i));
                }
        }
        return steps;
    }
}
