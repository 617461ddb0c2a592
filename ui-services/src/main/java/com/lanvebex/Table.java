package com.lanvebex;

import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.cache.CacheManager;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.framework.ui.UIComponent;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.apps.framework.ui.UITableCommon;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.JPO;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

import org.apache.commons.text.StringEscapeUtils;

@Path("/grid")
public class Table extends RestService implements JsonProvider {

	private static final String URL_PARAM_FILTER = "autoFilter";
	private static final String URL_PARAM_SELECTION = "selection";
	private static final String URL_PARAM_TABLE = "table";
	private static final String URL_PARAM_PINNED_COLUMN = "freezePane";
	private static final String URL_PARAM_APPEND_COLUMN = "appendColumns";
	private static final String URL_PARAM_SORT_COLUMN_NAME = "sortColumnName";
	private static final String URL_PARAM_SORT_DIRECTION = "sortDirection";

	private static final String COLUMNS = "columns";

	private static final String COL_LABEL = "label";
	private static final String COL_ALT = "alt";
	private static final String SETTING_COLUMNTYPE = "Column Type";
	
	private static final String SETTING_SHOW_TYPE_ICON = "Show Type Icon";

	private static final String COLUMNTYPE_PROGRAM = "program";
	private static final String COLUMNTYPE_ICON = "icon";
	
    private static final String SETTING_PROGRAM          = "program";
    private static final String SETTING_FUNCTION         = "function";
	private static final String COLUMNTYPE_PROGRAM_HTML = "programHTMLOutput";
	private static final String COLUMNTYPE_IMAGE = "Image";
	private static final String COLUMNTYPE_FILE = "file";
	private static final String SETTING_COLUMN_ICON = "Column Icon";
	private static final String COLUMNTYPE_CHECKBOX = "checkbox";
	private static final String SETTING_STYLE_COLUMN = "Style Column";
	private static final String SETTING_STYLE_PROGRAM = "Style Program";
	private static final String SETTING_STYLE_FUNCTION = "Style Function";

	@Path("/save")
	@PUT
	public Response save(@Context HttpServletRequest request,
			@Context HttpServletResponse response) throws Exception {

		// Get the posted data...
		StringBuffer data = new StringBuffer();
		String line = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(request
				.getInputStream()));
		while ((line = reader.readLine()) != null)
			data.append(line);

		// Get the table infromation from the parameter
		String tableName = request.getParameter(URL_PARAM_TABLE);
		matrix.db.Context context = getAuthenticatedContext(request, false);

		// Get the column info from the table. This is used to validate the
		// “editable” parameter
		Map mTableData = (Map) CacheManager.getInstance().getValue(context,
				CacheManager._entityNames.TABLES, new String[] { tableName });
		MapList tableColumns = (MapList) mTableData.get(COLUMNS);

		// Convert the posted in JSON to JSONArray
		JSONArray dataToSave = new JSONArray(data.toString());

		try {
			// Start a transaction so we rollback any value set if there is one
			// error
			ContextUtil.startTransaction(context,true);
			// for each row of data
			for (int i = 0; i < dataToSave.length() && dataToSave != null; i++) {

				// create the domain object
				JSONObject rowDataToSave = dataToSave.getJSONObject(i);
				String objectId = rowDataToSave.getString("id");
				DomainObject businessObject = new DomainObject(objectId);
				businessObject.open(context, true);

				// for each columns
				JSONArray columns = rowDataToSave.getJSONArray(COLUMNS);
				for (int j = 0; j < columns.length(); j++) {

					// Get the name of the field and the value
					JSONObject column = columns.getJSONObject(j);
					String fieldName = column.getString("field");
					String fieldValue = column.getString("newValue");

					// Validate if we can edit the field from the flat table
					// file, which is the source of the tableColumns
					// variable
					HashMap columnInfo = UITableCommon.getColumn(context,
							tableColumns, fieldName);
					String editable = UIComponent.getSetting(columnInfo,
							"Editable");
					if ("true".equalsIgnoreCase(editable)) {
						String settingType = UIComponent.getSetting(columnInfo,
								SETTING_COLUMNTYPE);
						String bos = UITableCommon
								.getBusinessObjectSelect(columnInfo);

						// Only allow save if we can edit
						if (UIUtil.isNullOrEmpty(settingType)
								&& UIUtil.isNotNullAndNotEmpty(bos)) {
							setObjectValue(context, businessObject, bos,
									fieldValue);
						}
					}
				}

				businessObject.close(context);
			}

			// If all went good, we commit the change
			ContextUtil.commitTransaction(context);
		} catch (Exception ex) {
			ex.printStackTrace();

			// abort if there is any error
			ContextUtil.abortTransaction(context);
			throw ex;
		}

		return Response.ok().build();
	}
	
	/**
	 * Sets the value of the given select expression on the object.
	 * 
	 * @param context
	 * @param businessObject
	 * @param expression
	 * @param value
	 * @throws FrameworkException
	 */
	private void setObjectValue(matrix.db.Context context,
			DomainObject businessObject, String expression, String value)
			throws FrameworkException {

		// Set attribute value
		String attr = getAttributeFromSelect(context, expression);
		if (attr != null) {
			businessObject.setAttributeValue(context, attr, value);
		}

		// Set Description

		if ("description".equalsIgnoreCase(expression)) {
			businessObject.setDescription(context, value);
		}

		// Set Owner
		if ("owner".equalsIgnoreCase(expression)) {
			businessObject.setOwner(context, value);
		}

		// Set Current
		if ("current".equalsIgnoreCase(expression)) {
			businessObject.setState(context, value);
		}

		// Set Policy
		if ("policy".equalsIgnoreCase(expression)) {
			businessObject.setPolicy(context, value);
		}

		// set Name
		if ("name".equalsIgnoreCase(expression)) {
			businessObject.setName(context, value);
		}
	}

	/**
	 * From a table name, this method will return the table definition in JSON
	 * usable by the Ag-Grid library
	 * 
	 * @param request
	 * @param uriInfo
	 * @return
	 * @throws Exception
	 */
	@Path("/getTable")
	@GET
	public Response getTable(@Context HttpServletRequest request,
			@Context UriInfo uriInfo) throws Exception {

		matrix.db.Context context = getAuthenticatedContext(request, false);

		// Get the table info
		
		MapList ml = UITableCommon.getColumns(context,
				request.getParameter(URL_PARAM_TABLE),PersonUtil.getAssignments(context));
		
		String json = null;
		try {

			
			json = getJsonFromMapList(ml).toString();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return Response.serverError().build();
		}

		if (json == null) {
			throw new Exception();
		}

		return Response
				.ok(json,
						MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Get the table information and return a body response containing the data
	 * 
	 * @param request
	 * @param uriInfo
	 * @return
	 * @throws Exception
	 */
	@Path("/getGrid")
	@GET
	public Response getGrid(@Context HttpServletRequest request,
			@Context UriInfo uriInfo) throws Exception {

		long ts1 = System.currentTimeMillis();

		// create and return the json object
		JSONObject result = new JSONObject();

		// load the request parameter to be used by the service
		matrix.db.Context context = getAuthenticatedContext(request, false);
		String filter = request.getParameter(URL_PARAM_FILTER);
		if (filter != null && "false".equalsIgnoreCase(filter)) {
			// disable filtering
			result.put("enableFilter", false);
		} else {
			// enable filtering
			result.put("enableFilter", true);
		}


		// enable column resize
		result.put("enableColResize", true);

		// suppressRowClickSelection : When true, clicking on the row will not
		// select or deselect the row, useful when showing checkboxes inside the
		// row
		result.put("suppressRowClickSelection", true);

		// When true the user can do range selection within the grid using the
		// mouse and ctro or shift key.
		result.put("enableRangeSelection", true);

		// Whether the cells are editable by single click editing.
		result.put("singleClickEdit", false);

		String selection = request.getParameter(URL_PARAM_SELECTION);
		if (selection != null) {
			if (!"none".equals(selection)){
				result.put("rowSelection", selection);
			}
		}
		// suppressScrollOnNewData: Suppresses grid to do not scroll up to first
		// row on any new rowData event.
		result.put("suppressScrollOnNewData", true);

		// pagination: When true the grid will render with paging.
		result.put("pagination", true);

		// paginationAutoPageSize: When true the grid will automatically adjust
		// the page size to display as many rows as possible.
		result.put("paginationAutoPageSize", true);
		
		//set whether the tool panel is shown or not
		result.put("showToolPanel", false);

		// Callback to give the app control over what is shown in the context
		// menu
		result.put("getContextMenuItems", "getContextMenuItems");

		// called when cell is clicked
		result.put("onCellClicked", "onCellClicked");

		// Callback to give app control over the row height - called every time
		// when grid creates a new rendered row.
		result.put("getRowHeight", "getRowHeight");
		
		result.put("onCellEditingStopped", "onCellEditingStopped");
		

		result.put("onColumnResized", "onColumnResized");
		
		// Get the column definitions and add them to the columnDefs object
		String tableName = request.getParameter(URL_PARAM_TABLE);

		JSONArray columnDefs = new JSONArray();
		JSONArray tableArray = getTableDetails(context, tableName, request);
		for(int i=0; i < tableArray.length(); i++) {
			columnDefs.put(tableArray.get(i));
		}
		
		/*
		 *  Handling of the Append column
		 */
		String appendColumns = request.getParameter(URL_PARAM_APPEND_COLUMN);
		if (UIUtil.isNotNullAndNotEmpty(appendColumns)) {
			// there are columns to add, get the column details and append it
			// to the table
			JSONArray extraCols = getTableDetails(context, appendColumns,
					request);

			for (int i = 0; i < extraCols.length(); i++) {
				columnDefs.put(extraCols.get(i));
			}
		}
		
		// prepare row data
		JSONArray rowData = getRowData(context, request);
		
		//check to see if any of the rows passed have any style
		if(isRowsHasCustomStyle(rowData)) {
			//if yes need to add callback to get the style
			result.put("getRowClass", "getClassFromRowData");
		}
		
		result.put("columnDefs",columnDefs);
		result.put("rowData", rowData);
		long ts2 = System.currentTimeMillis();
		System.out.println("Whole rest API: " + (ts2-ts1));
		return Response.ok(result.toString(),
				MediaType.APPLICATION_JSON).build();
	}

	private boolean isRowsHasCustomStyle(JSONArray rows) throws Exception {
		
		for (int i=0; i < rows.length();i++) {
			if(rows.getJSONObject(i).contains("cellClass"))
				return true;
		}
		
		return false;
	}

	private JSONArray getTableDetails(matrix.db.Context context, String tableName,HttpServletRequest request) throws Exception {
		
		JSONArray columnDefs = new JSONArray();
		
		MapList ml = UITableCommon.getColumns(context,
				tableName,PersonUtil.getAssignments(context));

		// call the cleaning of the columns in order to remove the columns user
		// do not have access to
		UITableCommon uiCommon = new UITableCommon();
		MapList processedCols = uiCommon.processColumns(context, new HashMap(), ml,
				UINavigatorUtil.getRequestParameterMap(request));

		String lastGroupHeader = null;
		int sortOrder = 0;
		JSONObject lastParent = null;
		for (int i=0; i < processedCols.size(); i++) {
			JSONObject column = new JSONObject();

			HashMap col = (HashMap) processedCols.get(i);

			// Check if the group header is new. If yes, then create the parent
			// column span and set the children to are latest one created

			// ***** Handing parenting of the columns *****
			Map settings = (Map) col.get("settings");

			String groupHeader = (String) settings.get("Group Header");
			if (groupHeader != null) {
				// group header
				if (!groupHeader.equals(lastGroupHeader)) {

					lastGroupHeader = groupHeader;

					lastParent = new JSONObject();
					// group column

					// get the local of the group header
					String regSuite = (String) settings.get("Registered Suite");
					if (regSuite == null) {
						regSuite = "Framework";
					}
					String strLabel = EnoviaResourceBundle.getProperty(context,
							regSuite, groupHeader, request.getLocale());

					// add label to header
					lastParent.put("headerName", strLabel);

					// create array of children
					JSONArray children = new JSONArray();
					lastParent.put("children", children);

					// add to main JSONArray
					columnDefs.put(lastParent);

				}
			} else {
				lastParent = null;
			}
			
			//Handling style for columns & rows if any
			String columnStyle = (String)settings.get(SETTING_STYLE_COLUMN);
			if(UIUtil.isNotNullAndNotEmpty(columnStyle)) {
				column.put("cellClass", columnStyle);
			}else {
				//a style program may provide the column class
				//adding the call back being called
				String styleProgram = (String)settings.get(SETTING_STYLE_PROGRAM);
				String styleFunction = (String)settings.get(SETTING_STYLE_FUNCTION);
				if(UIUtil.isNotNullAndNotEmpty(styleProgram) && UIUtil.isNotNullAndNotEmpty(styleFunction)) {
					//call a callback
					column.put("cellClass", "getClassFromColumnData");
				}
			}
			
			 
			

			// Get the column field name
			String field = UIComponent.getName(col);
			column.put("field", field);

			// Handling for the frozen column
			List freezeCols = null;
			String freezePane = request.getParameter(URL_PARAM_PINNED_COLUMN);
			if (freezePane != null && !"".equals(freezePane)) {
				freezeCols = Arrays.asList(freezePane.split(","));
			}
			if (freezeCols == null) {
				if (i == 0) {
					column.put("pinned", "left");
				}
			} else {
				if (freezeCols.contains(field)) {
					column.put("pinned", "left");
				}
			}
			
			// handler of sorting

			String sortColumnName = request.getParameter(URL_PARAM_SORT_COLUMN_NAME);
			List sortedCols = null;
			if (UIUtil.isNotNullAndNotEmpty(sortColumnName)) {
				sortedCols = Arrays.asList(sortColumnName.split(","));

				String sortDirection = request.getParameter(URL_PARAM_SORT_DIRECTION);
				List sortDir = null;
				if (UIUtil.isNotNullAndNotEmpty(sortDirection)) {
					sortDir = Arrays.asList(sortDirection.split(","));
				}

				if (sortedCols != null && sortedCols.contains(field)) {

					// The column is contained on the list of sorted field
					String direction = "asc";
					if (sortDir != null && sortedCols.indexOf(field) < sortDir.size()) {
						if ("descending".equalsIgnoreCase((String) sortDir
								.get(sortedCols.indexOf(field)))) {
							direction = "desc";
						} else {
							direction = "asc";
						}
					}

					column.put("sort", direction);
					column.put("sortedAt", sortOrder++);
				}
			}
			
			
			
			String strHeader = (String) col.get(COL_LABEL);
			String regSuite = (String) settings.get("Registered Suite");
			if (strHeader != null) {
				// column header
				if (regSuite == null) {
					regSuite = "Framework";
				}
				String strLabel = EnoviaResourceBundle.getProperty(context,
						regSuite, strHeader, request.getLocale());
				column.put("headerName", strLabel);
			}

			String strAlt = (String) col.get(COL_ALT);

			if (strAlt != null) {
				// column tooltip
				if (regSuite == null) {
					regSuite = "Framework";
				}

				String strTooltip = EnoviaResourceBundle.getProperty(context,
						regSuite, strAlt, request.getLocale());
				column.put("headerTooltip", strTooltip);
			}

			String width = (String) settings.get("Width");
			if (width != null) {
				column.put("width", Integer.parseInt(width));
			}

			String settingType = (String) settings.get(SETTING_COLUMNTYPE);
			String showTypeIcon = (String) settings.get(SETTING_SHOW_TYPE_ICON);

			// Get the Business Object Select from the column
			String select = UITableCommon.getBusinessObjectSelect(col);

			// Handle if the “editable” parameter
			String editable = (String) settings.get("Editable");
			if (editable != null) {

				Boolean bEditable = Boolean.parseBoolean(editable);
				column.put("editable", bEditable);

				// Handle displaying of combo box on cell edition if the range
				// values exists for the column
				if (bEditable && settingType == null
						&& UIUtil.isNotNullAndNotEmpty(select)) {
					List values = getRangeValues(context, select);
					if (values != null) {
						column.put("cellEditor", "select");
						JSONObject params = new JSONObject();
						JSONArray valuesJSON = new JSONArray();
						Iterator itValues = values.iterator();
						while (itValues.hasNext()) {
							valuesJSON.put((String) itValues.next());
						}
						params.put("values", valuesJSON);
						column.put("cellEditorParams", params);
					}
				}
			}
			
			// render cell as html if the column is showing type icon
			// or if it is an icon or program HTML
			if ("true".equalsIgnoreCase(showTypeIcon)
					|| (settingType != null && !"program".equals(settingType))) {
				column.put("cellRenderer", "HTML");
			}
			
			//Enable Selection if selection is on of the grid
			String selectAll = request.getParameter(URL_PARAM_SELECTION);
			if (selectAll != null && !"none".equals(selectAll)) {
				if(i==0) {
					JSONObject cellRendererParams = new JSONObject();
					cellRendererParams.put("checkbox",true);
					column.put("cellRendererParams",cellRendererParams);
				}
			}
			
			//check for the view
			if(isIndentedView(request)) {
				if(i==0) {
					 column.put("cellRenderer","group");
				}
			}
			
			if (lastParent == null) {
				columnDefs.put(column);
			} else {
				// Parent column => need to add to the parent JSONObject
				JSONArray children = lastParent.getJSONArray("children");
				children.put(column);
			}
			
			//check to see if the filter is enable or not
			String columnFilter = (String) settings.get("Auto Filter");
			if("false".equalsIgnoreCase(columnFilter)) {
				column.put("suppressFilter",true);
			}
		}
		
		return columnDefs;
	}
	
	/**
	 * Returns the attribute name of an attribute[...] select, or null.
	 * 
	 * @param context
	 * @param expression
	 * @return
	 * @throws FrameworkException
	 */
	private String getAttributeFromSelect(matrix.db.Context context, String expression)
			throws FrameworkException {

		// Check if the value is of type attribute
		String attributePattern = "attribute\\[(.*?)\\]";
		String attrName = null;

		Pattern pattern = Pattern.compile(attributePattern);
		Matcher matcher = pattern.matcher(expression);

		if (matcher.find()) {
			String result = matcher.group();
			attrName = result.substring(10, result.length() - 1);
		}

		return attrName;
	}

	/**
	 * Returns the range values of the attribute in the select, or null if the
	 * select is not an attribute select or the attribute has no range.
	 * 
	 * @param context
	 * @param expression
	 * @return
	 * @throws FrameworkException
	 */
	private List<String> getRangeValues(matrix.db.Context context, String expression)
			throws FrameworkException {

		// Check if the value is of type attribute
		String attributePattern = "attribute\\[(.*?)\\]";
		List<String> rangeValues = null;

		Pattern pattern = Pattern.compile(attributePattern);
		Matcher matcher = pattern.matcher(expression);

		if (matcher.find()) {

			String result = matcher.group();
			String attrName = result.substring(10, result.length() - 1);

			if (attrName.startsWith("attribute_")) {
				attrName = PropertyUtil.getSchemaProperty(context, attrName);
			}

			// valid the range of values for the object

			String rangeString = MqlUtil.mqlCommand(context,
					"print attribute $1 select range dump $2", new String[] {
							attrName, "|" });

			if (rangeString != null && rangeString.length() > 0) {

				rangeValues = new ArrayList<String>();
				String[] splitRanges = rangeString.split("\\s*[|]+\\s*");
				for (String r : splitRanges) {

					rangeValues.add(r.substring(2));
				}

			}
		}

		return rangeValues;

	}
	// Call the JPO and return the vector with the results
	private Vector executeJPO(matrix.db.Context context, String assetPath,String function,Map paramMap) 
			throws Exception {

		long ts1 = System.currentTimeMillis();
		
		StringList slJPOList = null;
	
		
		String jpoCode = assetPath;
		if (assetPath.startsWith("local:")) {
			jpoCode = assetPath.substring(6);
		}

		Object result = JPO.invoke(context, jpoCode, null, function,
				JPO.packArgs(paramMap), Object.class);

		Vector vector = null;
		try {
			slJPOList = (StringList) result;
			vector = new Vector(slJPOList);
		} catch (Exception e) {
			vector = (Vector) result;
		}
		
		long ts2 = System.currentTimeMillis();
		System.out.println(jpoCode + ":" + function + " = " + (ts2-ts1));
		
		return vector;
	}

	/**
	 * Builds the row data from the program's object list, computing the
	 * column values in parallel.
	 * 
	 * @param context
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private JSONArray getRowData(matrix.db.Context context, HttpServletRequest request)
			throws Exception {
		JSONArray main = new JSONArray();
	
		String programName = request.getParameter("program");
		String objectId = request.getParameter("objectId");
		 if(programName==null) {
			programName=request.getParameter("expandProgram");
			if(programName==null) {
				throw new Exception("program parameter missing");
			}
			
			if(objectId==null) {
				throw new Exception("objectId parameter missing");
			}
			
		}
		
		String[] progArray= programName.split(":");
		String progName = progArray[0];
		String functionName = "mxMain";
		if(progArray.length>1) {
			functionName = progArray[1];
		}
		// Only the program functions that the setting ui.programs lists may run from a request
		if (!Arrays.asList(System.getProperty("ui.programs", "").split(",")).contains(progName + ":" + functionName)) {
			throw new Exception("program not allowed: " + progName + ":" + functionName);
		}

		Map paramMap = new HashMap(UINavigatorUtil.getRequestParameterMap(request));

		// Get the list of object to bu rendered / loaded
		// This call must return an “objectId
		MapList mlObjects = (MapList) JPO.invoke(context, progName,
				new String[]{}, functionName, JPO.packArgs(paramMap),
				MapList.class);
		
		boolean isIndentedView = isIndentedView(request);
		
		if(isIndentedView) {
			Map rootNode = new HashMap();
			rootNode.put("id", objectId);
			rootNode.put("Root Node", "true");
			mlObjects.add(0, rootNode);
		}
	
		// Since there is maby columns and rows for each column, column content
		// is cclculated in the ColumnValues object
		// the object does the calculation of all the column values in a Map
		// object with needed attributes
		//

		int maxThreadLimit = 5;

		ExecutorService executor = Executors.newFixedThreadPool(maxThreadLimit);
		List<Future<?>> futures = new ArrayList<Future<?>>();
		List<ColumnValues> colValues = new ArrayList<ColumnValues>();
		
		//use a single thread when there are fewer rows than threads
		int rowsPerThread = mlObjects.size() / maxThreadLimit;
		int maxThreads = maxThreadLimit;
		if(rowsPerThread==0){
			rowsPerThread = mlObjects.size()	;
			maxThreads = 1;
		}
		
		
		for (int i = 0; i < maxThreads; i++) {

			int lowIndex = i * rowsPerThread;
			int highIndex = (i + 1) * rowsPerThread;

			if (i == (maxThreads-1)) {
				highIndex = mlObjects.size();
			}
			
			
			System.out.println("row index = " + lowIndex + " : " + highIndex);

			ColumnValues task = new ColumnValues(context.getFrameContext("thread"+i),request,
					new MapList(mlObjects.subList(lowIndex, highIndex)));

			colValues.add(task);

			futures.add(executor.submit(task));
		}
		// the threads end once these tasks are done, also when future.get below fails
		executor.shutdown();

		int colIndex = 0;
		
		Map lastLevelObjects = new HashMap();
		for (Future<?> future : futures) {
			future.get();
			
			// for each column
			ColumnValues values = colValues.get(colIndex);
			List<JSONObject> rows = values.getRows();
			for (JSONObject row:rows) {
					if(isIndentedView) {
						
						int levelInt = Integer.parseInt(row.getString("level"));
				        
						JSONObject oPreviousObject = (JSONObject) lastLevelObjects.get(levelInt - 1);
						if (oPreviousObject == null) {
							main.put(row);
						} else {
							if (!oPreviousObject
									.contains("children")) {
								oPreviousObject.put("children",
										new JSONArray());
							}
							oPreviousObject.getJSONArray("children")
									.put(row);
						}

						
						lastLevelObjects.put(levelInt, row);
					}else {
						main.put(row);
					}
			}
			
			colIndex ++;
		}
		
		executor.shutdownNow();

		return main;
	}

	private boolean isIndentedView(HttpServletRequest request) {
		String expandProg = request.getParameter("expandProgram");
		System.out.println("expandProg = " + expandProg);
		String objectId = request.getParameter("objectId");
		System.out.println("objectId = " + objectId);
		if(UIUtil.isNotNullAndNotEmpty(expandProg) && UIUtil.isNotNullAndNotEmpty(objectId)) {
			return true;
		}
		return false;
	}

	private String[] getIdArray(List list, boolean isId) {
		
		List returnList= new ArrayList();
		
		String value = "id";
		if(!isId) {
			value="id[connection]";
		}
		for (int i = 0; i < list.size(); i ++) {
			
			Map obj = (Map)list.get(i);
			
			String currentValues = (String)obj.get(value);
			if(currentValues!=null) {
			  returnList.add(currentValues);
			}
		}
		
		String[] returnArray = new String[returnList.size()];
		
		returnArray = (String[])returnList.toArray(returnArray);
		return returnArray;
				
	}

	private class ColumnValues implements Runnable {
		
		private HttpServletRequest request = null;
		private List rows = null;
		private matrix.db.Context context = null;
		
		private List<JSONObject> jsonRows= new ArrayList<JSONObject>();
		public ColumnValues(matrix.db.Context context, HttpServletRequest request,List rows) {
			this.request = request;
			this.rows = rows;
			this.context = context;
		}
		
		public List<JSONObject> getRows() {
			return jsonRows;
		}
		
		@Override
		public void run() {
			
			try {

				Map requestMap = UINavigatorUtil.getRequestParameterMap(request);
				
				String tableName = request.getParameter(URL_PARAM_TABLE);
				Map tableData = (Map)
						CacheManager.getInstance().getValue(context,CacheManager._entityNames.TABLES, new String[]{tableName});
				MapList tableColumns = (MapList) tableData.get(COLUMNS);
				// prepare the relationship selects
				
				Map columnNameVectorMap = new HashMap(); 
				
				StringList objSelect = new StringList();
				objSelect.addElement("type");
				StringList relSelect = new StringList();
				Map columnStyleVectors = new HashMap();
				
				//preparing the column vector
				for (int colIndex=0;colIndex < tableColumns.size();colIndex++) {
					
	            	HashMap col = (HashMap) tableColumns.get(colIndex);
	            	
	            	Map paramMap = new HashMap();
	                requestMap.put("RequestValuesMap", UINavigatorUtil.getRequestParameterValuesMap(request));
	                paramMap.put("paramList", requestMap);
	                paramMap.put("objectList", rows);
	                paramMap.put("columnMap", col);
	                paramMap.put("format", "format_mxSmallImage");
	                
	                //get the column type
					String settingType = UIComponent.getSetting(col, SETTING_COLUMNTYPE);
					
					
					if (!settingType.equals(COLUMNTYPE_PROGRAM) && !settingType.equals(COLUMNTYPE_PROGRAM_HTML) && !settingType.equals(COLUMNTYPE_IMAGE)
							&& !settingType.equals(COLUMNTYPE_FILE) && !settingType.equals(COLUMNTYPE_CHECKBOX)) {
						
						// check if the value is for the data
						// if yes, this is not a program HTML but the data
						if ("".equals(settingType)) {
							String businessObject = UITableCommon
									.getBusinessObjectSelect(col);

							if (businessObject != null && businessObject.length() > 0) {
								objSelect.addElement(businessObject);
							} else {
								relSelect.addElement(UITableCommon
										.getRelationshipSelect(col));
							}
						} else if (settingType.equals(COLUMNTYPE_ICON)) {
							// icon are not real value
						}
					} else {

						String programPath = UIComponent.getSetting(col, SETTING_PROGRAM);
						String functionName = UIComponent.getSetting(col, SETTING_FUNCTION);
						
						if (settingType.equals(COLUMNTYPE_IMAGE)) {
							programPath = "emxImageManager";
							functionName = "getImageURLs";
						}
						if (settingType.equals(COLUMNTYPE_FILE)) {
							programPath = "emxAEFUtil";
							functionName = "getFiles";
						}
						
						//call the JPO that will return the content of the JPO
						//make sure the content is not null
						Vector columnValues = executeJPO(context, programPath,functionName,paramMap);
						
						if(columnValues!=null && columnValues.size()>0) {
							columnNameVectorMap.put(UIComponent.getName(col), columnValues);
						}
					}
					
					
					String columnStylePrgrm = UIComponent.getSetting(col, SETTING_STYLE_PROGRAM);
					String columnStyleFnctn = UIComponent.getSetting(col, SETTING_STYLE_FUNCTION);
					
					if(UIUtil.isNotNullAndNotEmpty(columnStylePrgrm) && UIUtil.isNotNullAndNotEmpty(columnStyleFnctn)) {
						Vector styleValues = executeJPO(context, columnStylePrgrm,columnStyleFnctn,paramMap);
						if(styleValues!=null && styleValues.size()>0) {
							columnStyleVectors.put(UIComponent.getName(col), styleValues);
						}
					}
					
	            }
				
				String[] ids = getIdArray(rows,true);				
				
				BusinessObjectWithSelectList objWithSelectList =BusinessObject.getSelectBusinessObjectData(context, ids, objSelect,false);
				
				//check if any relationship property is being asked.
				RelationshipWithSelectList relWithSelectList = null;
				if(relSelect.size()>0) {
					String[] relIds = getIdArray(rows,false);
					relWithSelectList = Relationship.getSelectRelationshipData(context, relIds, relSelect);
				}
				
				long ts1 = System.currentTimeMillis();
				int relIndex = 0;
				//create a json object for each row and associate it to it.
				for (int rowCounter = 0;rowCounter<rows.size();rowCounter++) {
				    String objectId = (String)((Map)rows.get(rowCounter)).get("id[connection]");
				    //for each row in the list build the Ag-Grid json values
				    JSONObject jsonRow = new JSONObject();
				    String rowStyle=(String)((Map)rows.get(rowCounter)).get("rowStyle");
				    if(UIUtil.isNotNullAndNotEmpty(rowStyle)) {
				    	jsonRow.put("cellClass", rowStyle);
				    }
				    for (int colIndex=0;colIndex < tableColumns.size();colIndex++) {
			        	
			        	HashMap col = (HashMap) tableColumns.get(colIndex);
			        	//for each column just create the content and add it.
			        	// The only iffy part is that we need to get the
			        	// relationship information if it was defined.
			        	
						String settingType = UIComponent.getSetting(col,
								SETTING_COLUMNTYPE);
						
						String cellValue = "";

						if ("".equals(settingType)) {
							// this WAS a data type, so get the infomration
							String businessObject = UITableCommon
									.getBusinessObjectSelect(col);

							if (businessObject != null
									&& businessObject.length() > 0) {

								BusinessObjectWithSelect objWS = (BusinessObjectWithSelect)objWithSelectList.getElement(rowCounter);
								
								cellValue = objWS.getSelectData(UITableCommon.getBusinessObjectSelect(col));
								
							} else if(objectId != null){
								
									RelationshipWithSelect relWS = (RelationshipWithSelect)relWithSelectList.getElement(relIndex);
										
									cellValue = relWS.getSelectData(UITableCommon.getRelationshipSelect(col));
									
							} else {
								cellValue = "";
							}
						} else if (settingType.equals(COLUMNTYPE_ICON)) {

							String show = UIComponent.getSetting(col,
									SETTING_COLUMN_ICON);

							cellValue = "<img src=\"" + show + "\">";

						} else if (settingType.equals(COLUMNTYPE_PROGRAM)
								|| settingType
										.equals(COLUMNTYPE_PROGRAM_HTML)
								|| settingType
										.equals(COLUMNTYPE_IMAGE)
								|| settingType
										.equals(COLUMNTYPE_FILE) 
										|| settingType
										.equals(COLUMNTYPE_CHECKBOX)) {

							Vector vValues = (Vector)columnNameVectorMap.get(UIComponent.getName(col));
							if(vValues!=null) {
								cellValue = (String)vValues.get(rowCounter);
							}
						}								
						
						if("true".equalsIgnoreCase(UIComponent.getSetting(col, SETTING_SHOW_TYPE_ICON))) {
							String typeName = ((BusinessObjectWithSelect)objWithSelectList.getElement(rowCounter)).getSelectData("type");
							
					        String icon = UINavigatorUtil.getTypeIconProperty(context,typeName);
					        
					        String iconPath = "images/" + icon;
							
					        // data and program values are text, so they are escaped inside this HTML
					        if ("".equals(settingType) || settingType.equals(COLUMNTYPE_PROGRAM)) {
					        	cellValue = StringEscapeUtils.escapeHtml4(cellValue);
					        }
					        cellValue= "<span><img src=\"" + iconPath + "\">&nbsp;" + cellValue + "</span>";
						}
						
						jsonRow.put(UIComponent.getName(col),cellValue);
						jsonRow.put("id",((Map)rows.get(rowCounter)).get("id"));
						
						if (objectId != null) {
                         jsonRow.put("id[connection]",((Map)rows.get(rowCounter)).get("id[connection]"));
                     }
			        	
                     String level = (String)((Map)rows.get(rowCounter)).get("level");
                     if(level==null) {
                        level="0";
                     }
                     jsonRow.put("level", new Integer(level));
                     
                     
                     if(columnStyleVectors.containsKey(UIComponent.getName(col))){
 						Vector vStyle = (Vector)columnStyleVectors.get(UIComponent.getName(col));
 						if(vStyle!=null) {
 							String value = (String)vStyle.get(rowCounter);
 							if(UIUtil.isNotNullAndNotEmpty(value)) {
 								jsonRow.put("cellClass", value);
 							}
 						}
 					}

				   }
                 
                 if(objectId != null)
                 {
                	 relIndex++;
                 }
			     jsonRows.add(jsonRow);
				}
				
				long ts2 = System.currentTimeMillis();
				System.out.println("Time to make json = " + (ts2-ts1));
				
			}catch(Exception e) {
				e.printStackTrace();
				// future.get then fails, rather than the grid leaving out these rows
				throw new RuntimeException(e);
			}
		}
	}
}
