package com.lanvebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ApplicationPath;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** UIModeler in a servlet container on the PLM stand-in, asked by HTTP in French. */
class UIModelerTest {
    /**
     * One server is shared by all tests: start creates it and stop closes it. Port 0 lets Jetty
     * pick a free port, which send reads back through getURI.
     */
    private static Server server;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Entries have the form program:method. The grid tests use these two as program and
        // expandProgram. Other:getObjects, used in the error test, is not listed.
        System.setProperty("ui.programs", "Grid:getObjects,Grid:expand");
        // This must be set before anything creates a Context or calls Data. Context's user field
        // reads the data file's settings, and Data reads the file only when its static root is
        // still null. The resource is turned into a plain file path because Data opens it with
        // Files.readAllBytes.
        System.setProperty("plm.data", Paths.get(UIModelerTest.class.getResource("/ui-data.json").toURI()).toString());
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplication(new UIModeler()))),
                UIModeler.class.getAnnotation(ApplicationPath.class).value() + "/*");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        // Every request carries Accept-Language fr. RestService.getAuthenticatedContext copies the
        // request locale into the context, which is why the labels come back in French. No remote
        // user is set, so the context keeps the data file's defaultPerson.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getURI().getPort() + "/resources/ui/" + path))
                .header("Accept-Language", "fr").method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String get(String path) throws Exception {
        HttpResponse<String> response = send("GET", path, "");
        // The body is passed as the failure message, so a 500's error text shows up in the test
        // report.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Searches the column defs depth first. A def that has children is never compared itself; only
     * its children are searched, so group headers are never returned. For example, with Name
     * followed by a Détails group holding two columns, asking for Weight recurses into the group
     * and returns the leaf. Returns null when no leaf has that field.
     */
    private static JSONObject column(JSONArray defs, String field) {
        for (int i = 0; i < defs.length(); i++) {
            JSONObject def = defs.getJSONObject(i);
            JSONObject found = def.has("children") ? column(def.getJSONArray("children"), field) : def;
            if (found != null && field.equals(found.optString("field"))) {
                return found;
            }
        }
        return null;
    }

    /**
     * Linear search for the first row whose id equals the given string, or null when there is
     * none.
     */
    private static JSONObject row(JSONArray rows, String id) {
        for (int i = 0; i < rows.length(); i++) {
            if (id.equals(rows.getJSONObject(i).getString("id"))) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void getMenuTranslatesResolvesAndExpands() throws Exception {
        // Top is expected to come back with its label and alt translated, its hrefs resolved to
        // relative paths, and its submenu expanded two levels deep.
        JSONObject menu = new JSONObject(get("menu/getMenu?menu=Top"));

        assertEquals("Haut", menu.getString("label"));
        assertEquals("Menu du haut", menu.getString("alt"));
        assertEquals("../engineering/top.jsp", menu.getString("href"));
        JSONArray children = menu.getJSONArray("children");
        assertEquals(2, children.length());
        JSONObject create = children.getJSONObject(0);
        assertEquals("Créer", create.getString("label"));
        assertEquals("../components/create.jsp", create.getString("href"));
        // The item's own Image and the Image inside its settings are checked separately and hold
        // different paths, so they are not copies of one value.
        assertEquals("../common/new.gif", create.getString("Image"));
        assertEquals("../engineering/create.gif", create.getJSONObject("settings").getString("Image"));
        JSONObject sub = children.getJSONObject(1);
        assertEquals("Sous-menu", sub.getString("label"));
        JSONObject export = sub.getJSONArray("children").getJSONObject(0);
        assertEquals("Exporter", export.getString("label"));
        assertEquals("../common/export.jsp", export.getString("href"));
    }

    @Test
    void getTableListsTheColumnsTheUserMaySee() throws Exception {
        JSONArray columns = new JSONArray(get("grid/getTable?table=Parts"));

        List<Object> names = new ArrayList<>();
        columns.forEach(column -> names.add(((JSONObject) column).get("name")));
        // The count of 15 and the missing Cost depend on what ui-data.json gives the
        // defaultPerson, because these requests carry no signed-in user.
        assertEquals(15, names.size());
        assertFalse(names.contains("Cost"));
        // Here the Width setting stays the string "120". getGrid turns the same width into the
        // number that getInt reads below.
        assertEquals("120", columns.getJSONObject(0).getJSONObject("settings").getString("Width"));
    }

    @Test
    void unknownMenuOrTableAnswersAnErrorAndServerGoesOn() throws Exception {
        // An unknown menu or table gives a 500. The following request for Sub must still answer
        // 200, which shows the server keeps serving after the error.
        assertEquals(500, send("GET", "menu/getMenu?menu=Nope", "").statusCode());
        assertEquals(500, send("GET", "grid/getTable?table=Nope", "").statusCode());
        get("menu/getMenu?menu=Sub");
    }

    @Test
    void getGridGivesColumnDefsAndRowData() throws Exception {
        // Several parameters are paired with their visible effects below: autoFilter=false with
        // enableFilter, selection=multiple with rowSelection, and sortColumnName with
        // sortDirection as Weight's sort "desc".
        JSONObject grid = new JSONObject(get("grid/getGrid?table=Parts&program=Grid:getObjects&type=Part&selection=multiple"
                + "&appendColumns=Extra&autoFilter=false&sortColumnName=Weight&sortDirection=descending"));

        assertFalse(grid.getBoolean("enableFilter"));
        assertEquals("multiple", grid.getString("rowSelection"));
        assertEquals("getClassFromRowData", grid.getString("getRowClass"));
        JSONArray defs = grid.getJSONArray("columnDefs");
        JSONObject name = defs.getJSONObject(0);
        assertEquals("left", name.getString("pinned"));
        assertEquals(120, name.getInt("width"));
        // The tooltip comes back as the raw key col.nameTip, while header names such as Détails
        // and Poids are translated.
        assertEquals("col.nameTip", name.getString("headerTooltip"));
        assertEquals("HTML", name.getString("cellRenderer"));
        assertTrue(name.getJSONObject("cellRendererParams").getBoolean("checkbox"));
        assertEquals("Détails", defs.getJSONObject(1).getString("headerName"));
        assertEquals(2, defs.getJSONObject(1).getJSONArray("children").length());
        // column is used instead of a fixed index because Weight may sit inside a group such as
        // Détails.
        JSONObject weight = column(defs, "Weight");
        assertEquals("Poids", weight.getString("headerName"));
        assertEquals("desc", weight.getString("sort"));
        assertTrue(weight.getBoolean("editable"));
        assertFalse(weight.has("cellEditor"));
        assertEquals("select", column(defs, "Material").getString("cellEditor"));
        assertEquals(List.of("Steel", "Wood"), column(defs, "Material").getJSONObject("cellEditorParams").getJSONArray("values").toList());
        assertFalse(column(defs, "Description").has("cellEditor"));
        assertTrue(column(defs, "Description").getBoolean("suppressFilter"));
        assertEquals("own", column(defs, "Owner").getString("cellClass"));
        assertEquals("getClassFromColumnData", column(defs, "Html").getString("cellClass"));
        assertEquals("HTML", column(defs, "Html").getString("cellRenderer"));
        // Prog has no renderer, and its cells hold a bare state class such as state-draft, checked
        // in the rows below.
        assertFalse(column(defs, "Prog").has("cellRenderer"));
        assertEquals("Type", defs.getJSONObject(defs.length() - 1).getString("field"));

        JSONArray rows = grid.getJSONArray("rowData");
        // 3 is the number of Part rows that the program gives for ui-data.json.
        assertEquals(3, rows.length());
        JSONObject a = row(rows, "1");
        // The icon's img tag goes out as it is, while the name is HTML-escaped. Row 2's name
        // <b>B</b> arrives as &lt;b&gt;B&lt;/b&gt;, as asserted at the end of this test.
        assertEquals("<span><img src=\"images/part.gif\">&nbsp;A</span>", a.getString("Name"));
        assertEquals("1", a.getString("Weight"));
        assertEquals("Steel", a.getString("Material"));
        // Qty is empty on these rows, which come without a connection. In the expand test, rows
        // reached through id[connection] carry Qty 5 and 6.
        assertEquals("", a.getString("Qty"));
        assertEquals("state-draft", a.getString("Prog"));
        assertEquals("state-draft", a.getString("cellClass"));
        assertEquals("<img src=\"ok.gif\">", a.getString("Icon"));
        // Image and Files follow the output formats of ImageManager.getImageURLs (one img tag) and
        // AEFUtil.getFiles (names joined with ", ").
        assertEquals("<img src=\"a.png\">", a.getString("Image"));
        assertEquals("a.pdf", a.getString("Files"));
        assertEquals("state-done", row(rows, "2").getString("Html"));
        assertEquals("<span><img src=\"images/part.gif\">&nbsp;&lt;b&gt;B&lt;/b&gt;</span>", row(rows, "2").getString("Name"));
    }

    @Test
    void getGridPinsTheFreezePaneColumns() throws Exception {
        // freezePane replaces the default pinning: Name, pinned left in the previous test, is
        // unpinned, and the two listed columns are pinned instead.
        JSONArray defs = new JSONObject(get("grid/getGrid?table=Parts&program=Grid:getObjects&type=Part&freezePane=Owner,State"))
                .getJSONArray("columnDefs");

        assertFalse(column(defs, "Name").has("pinned"));
        assertEquals("left", column(defs, "Owner").getString("pinned"));
        assertEquals("left", column(defs, "State").getString("pinned"));
    }

    @Test
    void expandNestsConnectedObjectsByLevelUnderTheRoot() throws Exception {
        // There is no program parameter here: expandProgram and objectId alone build a tree with
        // object 1 as its single root at level 0.
        JSONObject grid = new JSONObject(get("grid/getGrid?table=Parts&expandProgram=Grid:expand&objectId=1"));

        assertEquals("group", grid.getJSONArray("columnDefs").getJSONObject(0).getString("cellRenderer"));
        JSONArray rows = grid.getJSONArray("rowData");
        assertEquals(1, rows.length());
        JSONObject root = rows.getJSONObject(0);
        assertEquals("1", root.getString("id"));
        assertEquals(0, root.getInt("level"));
        // Each row is nested in its parent's children, so object 3 is found under the r1 child and
        // not under the root.
        JSONObject child = root.getJSONArray("children").getJSONObject(0);
        assertEquals("r1", child.getString("id[connection]"));
        assertEquals("5", child.getString("Qty"));
        assertEquals(1, child.getInt("level"));
        JSONObject grandChild = child.getJSONArray("children").getJSONObject(0);
        assertEquals("3", grandChild.getString("id"));
        assertEquals("6", grandChild.getString("Qty"));
        assertEquals(2, grandChild.getInt("level"));
    }

    @Test
    void getGridWithoutAnAllowedProgramOrWithAFailingColumnAnswersAnError() throws Exception {
        // Three failures each give a 500: no program at all, a program not listed in ui.programs,
        // and the Broken table. The getTable request after them must still answer 200.
        assertEquals(500, send("GET", "grid/getGrid?table=Parts", "").statusCode());
        assertEquals(500, send("GET", "grid/getGrid?table=Parts&program=Other:getObjects&type=Part", "").statusCode());
        assertEquals(500, send("GET", "grid/getGrid?table=Broken&program=Grid:getObjects&type=Part", "").statusCode());
        get("grid/getTable?table=Parts");
    }

    @Test
    void saveStoresTheEditableColumnsOfEachRow() throws Exception {
        // The body is an array of rows, each an id with field and newValue pairs. Row 8 also
        // changes its State, and row 9 sends Rev along with Policy and Title.
        HttpResponse<String> saved = send("PUT", "grid/save?table=Parts", "["
                + "{\"id\":\"8\",\"columns\":[{\"field\":\"Weight\",\"newValue\":\"80\"},{\"field\":\"Description\",\"newValue\":\"new\"},"
                + "{\"field\":\"Owner\",\"newValue\":\"u2\"},{\"field\":\"State\",\"newValue\":\"Done\"}]},"
                + "{\"id\":\"9\",\"columns\":[{\"field\":\"Policy\",\"newValue\":\"Q\"},{\"field\":\"Title\",\"newValue\":\"S9\"},"
                + "{\"field\":\"Rev\",\"newValue\":\"9\"}]}]");
        assertEquals(200, saved.statusCode());

        // The saved values are read back through getGrid, so they are checked as the grid shows
        // them.
        JSONArray rows = new JSONObject(get("grid/getGrid?table=Parts&program=Grid:getObjects&type=Screw")).getJSONArray("rowData");
        JSONObject first = row(rows, "8");
        assertEquals("80", first.getString("Weight"));
        assertEquals("new", first.getString("Description"));
        assertEquals("u2", first.getString("Owner"));
        assertEquals("Done", first.getString("State"));
        JSONObject second = row(rows, "9");
        assertEquals("Q", second.getString("Policy"));
        assertEquals("S9", second.getString("Title"));
        // Rev was sent as 9 but still reads 1, so the save skipped that column while writing
        // Policy and Title in the same row.
        assertEquals("1", second.getString("Rev"));
    }

    @Test
    void saveWithOneBadRowRollsBackEveryRow() throws Exception {
        // Row 8's change is valid, but row 9 asks for the state Nowhere, so the whole request
        // fails. The next request pairs a valid change with an unknown id, 404.
        HttpResponse<String> saved = send("PUT", "grid/save?table=Parts", "["
                + "{\"id\":\"8\",\"columns\":[{\"field\":\"Description\",\"newValue\":\"lost\"}]},"
                + "{\"id\":\"9\",\"columns\":[{\"field\":\"State\",\"newValue\":\"Nowhere\"}]}]");
        assertEquals(500, saved.statusCode());
        HttpResponse<String> unknown = send("PUT", "grid/save?table=Parts", "["
                + "{\"id\":\"9\",\"columns\":[{\"field\":\"Description\",\"newValue\":\"lost\"}]},{\"id\":\"404\",\"columns\":[]}]");
        assertEquals(500, unknown.statusCode());

        JSONArray rows = new JSONObject(get("grid/getGrid?table=Parts&program=Grid:getObjects&type=Screw")).getJSONArray("rowData");
        // The assertion only checks that the value is not "lost", instead of expecting a fixed
        // value. saveStoresTheEditableColumnsOfEachRow may already have set row 8's Description to
        // "new", depending on the order the tests run in.
        assertFalse(row(rows, "8").getString("Description").equals("lost"));
        assertFalse(row(rows, "9").getString("Description").equals("lost"));
    }
}
