// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * A query condition: a property, an operator and a value, followed by nested filters joined with
 * AND or OR. and()/or() change this filter and return it, so a filter always means its whole
 * chain read from left to right: {@code a.or(b).and(c)} is {@code (a OR b) AND c}.
 *
 * <p>toString() prints the chain as SQL-like text: {@code billno = 'X'}, {@code id in (1,2)},
 * {@code endtime is null}, and a filter with nests in parentheses with upper-case joins, e.g.
 * {@code (ctrlstrategy = '5' AND status = 'C' OR id in ((select ...)))}. Strings and dates are
 * quoted, numbers bare. A property that is not a field path (raw SQL text) prints as it is; so does
 * the value of an {@code in} whose value is a sub-query text {@code (select ...)}.
 *
 * <p>A property may be a field path ({@code billno}, {@code org.id}, {@code entryentity.qty}), a
 * literal ({@code 1} as in {@code 1=1}, or a quoted string), or raw SQL text; with an empty
 * operator the property is the whole condition.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Pattern FIELD_PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    private static final Pattern SUB_QUERY = Pattern.compile("\\(\\s*select\\b.*\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE_TIME_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();

    /**
     * cp is one of =, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null (any
     * case). For in/not in the value is a Collection, an array or a single value. A base-data
     * object as the value stands for its primary key.
     */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "" : cp.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        this.value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * Parses filter text. Conditions are {@code property op value} with the operators of the
     * constructor; a value is {@code ?} (the next param), a number or a quoted string, and for
     * in/not in a list in parentheses ({@code in (?)} takes a Collection or array param as the
     * whole list) or a sub-query {@code (select ...)} kept as text. Conditions join with and/or
     * (and binds tighter) and group with parentheses. Examples: {@code 1=1},
     * {@code gl_entitycachekey = ?}, {@code a = ? and (b > ? or c is null)}.
     */
    public static QFilter of(String text, Object... params) {
        return new Parser(text, params == null ? new Object[0] : params).parseAll();
    }

    /** Reads the text written by {@link #toSerializedString()}. */
    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    /** Host side: this filter as JSON text that {@link #fromSerializedString(String)} reads back. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    /** Joins f to this filter with AND; this filter then means (this AND f). A null f is ignored. */
    public QFilter and(QFilter f) {
        return join("AND", f);
    }

    /** Same as and(new QFilter(property, cp, value)). */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins f to this filter with OR; this filter then means (this OR f). A null f is ignored. */
    public QFilter or(QFilter f) {
        return join("OR", f);
    }

    private QFilter join(String op, QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest(op, f == this ? f.copy() : f));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /**
     * The nested filters in order. With recursive set, each nest is followed by the nests of its
     * own filter, at every depth. The nests' filters are this filter's own, not copies.
     */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (recursive) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    /** A copy of this filter; with withNests, its nests are copied too, otherwise it has none. */
    public QFilter __copy(boolean withNests) {
        QFilter copy = new QFilter(property, cp, value);
        if (withNests) {
            for (QFilterNest nest : nests) {
                copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
            }
        }
        return copy;
    }

    /** A deep copy, nests included. */
    public QFilter copy() {
        return __copy(true);
    }

    /**
     * Splits this filter into the conditions that its top level ANDs together, each a copy. Nests
     * before the last OR stay together in the first part. Example: a.and(b).and(c.and(d)) gives
     * [a, b, c, d]; a.or(b).and(c) gives [(a OR b), c].
     */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        int lastOr = -1;
        for (int i = 0; i < nests.size(); i++) {
            if ("OR".equals(nests.get(i).getOp())) {
                lastOr = i;
            }
        }
        QFilter head = __copy(false);
        for (int i = 0; i <= lastOr; i++) {
            QFilterNest nest = nests.get(i);
            head.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        parts.add(head);
        for (int i = lastOr + 1; i < nests.size(); i++) {
            for (QFilter part : nests.get(i).getFilter().recombine()) {
                parts.add(part);
            }
        }
        return parts.toArray(new QFilter[0]);
    }

    /**
     * Host side: whether a row satisfies this filter and its nests. valueOf gives the value of a
     * property name as written in the filter; where it gives a Collection (a path through an entry)
     * the condition holds when any element satisfies it, and an empty one is taken as null.
     * Numbers compare by value (also against numeric strings), booleans also against 1/0 and
     * "true"/"false", dates by time (also against yyyy-MM-dd[ HH:mm:ss] strings), strings by
     * equals. A comparison with null is false; use is null. Literal properties (1=1) are
     * constants. A sub-query as the value runs on the host's database. Raw SQL text as the
     * property throws UnsupportedOperationException.
     */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = testSelf(valueOf);
        for (QFilterNest nest : nests) {
            boolean next = nest.getFilter().test(valueOf);
            result = "AND".equals(nest.getOp()) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> valueOf) {
        String p = property == null ? "" : property.trim();
        Object actual;
        if (cp.isEmpty()) {
            throw unsupported();
        } else if (NUMBER.matcher(p).matches()) {
            actual = new BigDecimal(p);
        } else if (p.length() >= 2 && p.startsWith("'") && p.endsWith("'")) {
            actual = p.substring(1, p.length() - 1).replace("''", "'");
        } else if (FIELD_PATH.matcher(p).matches()) {
            actual = valueOf.apply(p);
        } else {
            throw unsupported();
        }
        if (isSubQuery(value)) {
            return new QFilter(p, cp, subQueryValues((String) value)).testSelf(valueOf);
        }
        if (actual instanceof Collection) {
            Collection<?> elements = (Collection<?>) actual;
            if (elements.isEmpty()) {
                return matches(null);
            }
            for (Object element : elements) {
                if (matches(element)) {
                    return true;
                }
            }
            return false;
        }
        return matches(actual);
    }

    /** A sub-query runs on the host's database; its first column gives the values. */
    private static List<Object> subQueryValues(String subQuery) {
        String sql = subQuery.trim();
        return DB.query(DBRoute.of("sys"), sql.substring(1, sql.length() - 1), new Object[0], rs -> {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values;
        });
    }

    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Filter cannot be evaluated in memory: " + this);
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
                return actual != null && inList(actual);
            case "not in":
                return actual != null && !inList(actual);
            case "like":
                return actual != null && value != null && like(actual);
            case "not like":
                return actual != null && value != null && !like(actual);
            default:
                break;
        }
        if (actual == null || value == null) {
            return false;
        }
        Integer c = compare(actual, value);
        switch (cp) {
            case "=":
                return c != null && c == 0;
            case "!=":
            case "<>":
                return c == null || c != 0;
            case ">":
                return c != null && c > 0;
            case ">=":
                return c != null && c >= 0;
            case "<":
                return c != null && c < 0;
            case "<=":
                return c != null && c <= 0;
            default:
                throw new UnsupportedOperationException("Unknown operator '" + cp + "' in filter: " + this);
        }
    }

    private boolean inList(Object actual) {
        for (Object item : items(value)) {
            if (item != null) {
                Integer c = compare(actual, item);
                if (c != null && c == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        String pattern = String.valueOf(value);
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(actual)).matches();
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    /** Negative, zero or positive as in compareTo; null when the two cannot be compared. */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Character) {
            a = a.toString();
        }
        if (b instanceof Character) {
            b = b.toString();
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = toMillis(a);
            Long y = toMillis(b);
            return x == null || y == null ? null : Integer.valueOf(Long.compare(x, y));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            return x == null || y == null ? null : Integer.valueOf(Boolean.compare(x, y));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> x = (Comparable<Object>) a;
            return x.compareTo(b);
        }
        return a.equals(b) ? Integer.valueOf(0) : null;
    }

    private static Long toMillis(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                LocalDateTime time;
                if (s.length() == 10) {
                    time = LocalDate.parse(s, DATE).atStartOfDay();
                } else if (s.length() == 19) {
                    time = LocalDateTime.parse(s, DATE_TIME);
                } else {
                    time = LocalDateTime.parse(s, DATE_TIME_MILLIS);
                }
                return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        return null;
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
                return false;
            }
        }
        return null;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            String s = v.toString().trim();
            if (NUMBER.matcher(s).matches()) {
                return new BigDecimal(s);
            }
            if (v instanceof Number) {
                try {
                    return new BigDecimal(s);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static boolean isSubQuery(Object value) {
        return value instanceof String && SUB_QUERY.matcher(((String) value).trim()).matches();
    }

    @Override
    public String toString() {
        String text = selfText();
        if (nests.isEmpty()) {
            return text;
        }
        boolean hasOr = false;
        for (QFilterNest nest : nests) {
            if ("AND".equals(nest.getOp()) && hasOr) {
                text = "(" + text + ")";
                hasOr = false;
            }
            text = text + " " + nest.getOp() + " " + nest.getFilter();
            hasOr = hasOr || "OR".equals(nest.getOp());
        }
        return "(" + text + ")";
    }

    private String selfText() {
        if (cp.isEmpty()) {
            return property;
        }
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return property + " " + cp;
        }
        String valueText;
        if ("in".equals(cp) || "not in".equals(cp)) {
            if (isSubQuery(value)) {
                valueText = "(" + value + ")";
            } else {
                StringBuilder sb = new StringBuilder("(");
                for (Object item : items(value)) {
                    if (sb.length() > 1) {
                        sb.append(',');
                    }
                    sb.append(literal(item));
                }
                valueText = sb.append(')').toString();
            }
        } else {
            valueText = literal(value);
        }
        return property + " " + cp + " " + valueText;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + formatDate((Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    private static String formatDate(Date date) {
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return time.format(date.getTime() % 1000 == 0 ? DATE_TIME : DATE_TIME_MILLIS);
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", jsonValue(value));
        JSONArray nestArray = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject nestJson = new JSONObject();
            nestJson.put("op", nest.getOp());
            nestJson.put("filter", nest.getFilter().toJson());
            nestArray.add(nestJson);
        }
        json.put("nests", nestArray);
        return json;
    }

    private static Object jsonValue(Object v) {
        if (v instanceof Collection || (v != null && v.getClass().isArray())) {
            JSONArray array = new JSONArray();
            for (Object item : items(v)) {
                array.add(jsonValue(item));
            }
            return array;
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static QFilter fromJson(Map<String, Object> json) {
        Object value = json.get("value");
        if (value instanceof JSONArray) {
            value = new ArrayList<>((JSONArray) value);
        }
        QFilter filter = new QFilter((String) json.get("property"), (String) json.get("cp"), value);
        JSONArray nestArray = (JSONArray) json.get("nests");
        if (nestArray != null) {
            for (int i = 0; i < nestArray.size(); i++) {
                JSONObject nestJson = nestArray.getJSONObject(i);
                filter.join(nestJson.getString("op"), fromJson(nestJson.getJSONObject("filter")));
            }
        }
        return filter;
    }

    /** A nested filter and the operator ("AND" or "OR") that joins it. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }

    /** Reads the text of {@link QFilter#of(String, Object...)}. */
    private static class Parser {
        private final String text;
        private final Object[] params;
        private int pos;
        private int paramIndex;

        Parser(String text, Object[] params) {
            this.text = text;
            this.params = params;
        }

        QFilter parseAll() {
            QFilter filter = parseOr();
            skipSpaces();
            if (pos < text.length()) {
                throw error("unexpected text");
            }
            return filter;
        }

        private QFilter parseOr() {
            QFilter filter = parseAnd();
            while (keyword("or")) {
                filter.or(parseAnd());
            }
            return filter;
        }

        private QFilter parseAnd() {
            QFilter filter = parseUnit();
            while (keyword("and")) {
                filter.and(parseUnit());
            }
            return filter;
        }

        private QFilter parseUnit() {
            skipSpaces();
            if (peek() == '(') {
                pos++;
                QFilter filter = parseOr();
                expect(')');
                return filter;
            }
            String property = operand();
            String cp = operator();
            Object value = null;
            if ("in".equals(cp) || "not in".equals(cp)) {
                value = inValue();
            } else if (!"is null".equals(cp) && !"is not null".equals(cp)) {
                value = value();
            }
            return new QFilter(property, cp, value);
        }

        private String operand() {
            skipSpaces();
            int start = pos;
            if (peek() == '\'') {
                quoted();
            } else {
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.+-".indexOf(text.charAt(pos)) >= 0)) {
                    pos++;
                }
            }
            if (start == pos) {
                throw error("property expected");
            }
            return text.substring(start, pos);
        }

        private String operator() {
            skipSpaces();
            for (String symbol : new String[]{"!=", "<>", ">=", "<=", "=", ">", "<"}) {
                if (text.startsWith(symbol, pos)) {
                    pos += symbol.length();
                    return symbol;
                }
            }
            if (keyword("is")) {
                boolean not = keyword("not");
                if (!keyword("null")) {
                    throw error("null expected");
                }
                return not ? "is not null" : "is null";
            }
            boolean not = keyword("not");
            if (keyword("in")) {
                return not ? "not in" : "in";
            }
            if (keyword("like")) {
                return not ? "not like" : "like";
            }
            throw error("operator expected");
        }

        private Object inValue() {
            expect('(');
            skipSpaces();
            int start = pos;
            if (keyword("select")) {
                StringBuilder sub = new StringBuilder("(");
                int depth = 0;
                pos = start;
                while (pos < text.length() && (depth > 0 || text.charAt(pos) != ')')) {
                    char ch = text.charAt(pos++);
                    if (ch == '(') {
                        depth++;
                    } else if (ch == ')') {
                        depth--;
                    }
                    if (ch == '?') {
                        sub.append(literal(nextParam()));
                    } else {
                        sub.append(ch);
                    }
                }
                expect(')');
                return sub.toString().trim() + ")";
            }
            List<Object> values = new ArrayList<>();
            if (peek() == '?') {
                pos++;
                Object param = nextParam();
                skipSpaces();
                if (peek() == ')' && (param instanceof Collection || (param != null && param.getClass().isArray()))) {
                    pos++;
                    return param;
                }
                values.add(param);
                skipSpaces();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(')');
                    return values;
                }
            } else if (peek() == ')') {
                pos++;
                return values;
            }
            while (true) {
                values.add(value());
                skipSpaces();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(')');
                    return values;
                }
            }
        }

        private Object value() {
            skipSpaces();
            if (peek() == '?') {
                pos++;
                return nextParam();
            }
            if (peek() == '\'') {
                int start = pos;
                quoted();
                return text.substring(start + 1, pos - 1).replace("''", "'");
            }
            String word = operand();
            if (NUMBER.matcher(word).matches()) {
                return word.contains(".") ? new BigDecimal(word) : Long.valueOf(word);
            }
            if ("null".equalsIgnoreCase(word)) {
                return null;
            }
            throw error("value expected");
        }

        private void quoted() {
            pos++;
            while (pos < text.length()) {
                if (text.charAt(pos) == '\'') {
                    if (pos + 1 < text.length() && text.charAt(pos + 1) == '\'') {
                        pos += 2;
                        continue;
                    }
                    pos++;
                    return;
                }
                pos++;
            }
            throw error("unclosed quote");
        }

        private Object nextParam() {
            if (paramIndex >= params.length) {
                throw error("too few parameters");
            }
            return params[paramIndex++];
        }

        private boolean keyword(String word) {
            skipSpaces();
            int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length())
                    && (end == text.length() || !(Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))) {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(char ch) {
            skipSpaces();
            if (peek() != ch) {
                throw error("'" + ch + "' expected");
            }
            pos++;
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Bad filter text at " + pos + " (" + message + "): " + text);
        }
    }
}
