/*
 * Lets the user look up a place name and store the chosen place's WOEID in the default shared
 * preferences. A search click hides the keyboard and builds a YQL geo.places query URL from the
 * typed text. It then fetches the XML response over HTTP, parses it into a DOM and turns each
 * woeid element into a row map shown in the list. Tapping a row saves that row's WOEID as an int
 * under the yahoo_region key and closes the activity. Failures at each step show a toast and fall
 * through to an empty result.
 */
package com.lanralor.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AndroidSearchWOEIDActivity extends Activity {
	
	/**
	 * Key under which the chosen WOEID is stored as an int.
	 */
	private static final String YAHOO_PREFERENCE_KEY = "yahoo_region";
	EditText place;
	Button search;
	ListView listviewWOEID;
	/**
	 * Query prefix. The quoted, encoded place text is appended directly after "text=", followed by
	 * the format suffix.
	 */
	final String yahooapisBase = "http://query.yahooapis.com/v1/public/yql?q=select*from%20geo.places%20where%20text=";
	final String yahooapisFormat = "&format=xml";
	/**
	 * Last query URL built by QueryYahooAPIs; it is overwritten on each search.
	 */
	String yahooAPIsQuery;

	View.OnClickListener searchOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(place.getWindowToken(), 0);
			// An empty field shows a prompt and sends no request.
			if (place.getText().toString().equals("")) {
				Toast.makeText(getBaseContext(), R.string.get_town,
						Toast.LENGTH_SHORT).show();
			} else {
				// Runs the whole fetch-parse chain synchronously inside the click handler.
				ArrayList woeiDs = QueryYahooAPIs();
				if (woeiDs.size() > 0) {
					// The from and to arrays pair by position, so each map's "country", "woeid"
					// and "town" values land in the matching row views. The keys must match those
					// written in parseWOEID.
					SimpleAdapter mylistviewWOEID = new SimpleAdapter(
							getBaseContext(), woeiDs, R.layout.row,
							new String[] { "country", "woeid", "town" },
							new int[] { R.id.country, R.id.woeid, R.id.town });

					listviewWOEID.setAdapter(mylistviewWOEID);
				} else {
					// Reached when the response had no woeid elements or could not be fetched or
					// parsed, since all of those paths yield an empty list.
					Toast.makeText(getBaseContext(), R.string.no_town,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private ArrayList QueryYahooAPIs() {
		// Example: "New York" encodes to New%20York. Wrapped in %22 quotes, the URL ends
		// ...text=%22New%20York%22&format=xml.
		String encodedPlace = Uri.encode(place.getText().toString());
		yahooAPIsQuery = (yahooapisBase + "%22" + encodedPlace + "%22" + yahooapisFormat);
		String yahooApiResult = QueryYahooPlaces(yahooAPIsQuery);
		Document resultDocument = convertStringToDocument(yahooApiResult);
		return parseWOEID(resultDocument);
	}
	
	private String QueryYahooPlaces(String yahooAPIsQuery) {
		// Stays empty when the response has no entity or an exception occurs. An empty string then
		// fails to parse, and the search ends with an empty list.
		String qResult = "";
		// A fresh client is made per call. Its connection manager is shut down in the finally
		// block, so no connection outlives the request.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(yahooAPIsQuery);

		try {
			HttpEntity resEntity = httpClient.execute(httpGet).getEntity();
			if (resEntity != null) {
				InputStream content = resEntity.getContent();
				Reader reader = new InputStreamReader(content);
				BufferedReader buffer = new BufferedReader(reader);
				StringBuilder sBuild = new StringBuilder();
				String line;
				while ((line = buffer.readLine()) != null) {
					// readLine strips line endings, so one newline is re-added per line.
					sBuild.append(line + "\n");
				}
				buffer.close();
				qResult = sBuild.toString();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG)
					.show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG)
					.show();
		} finally {
			// Runs on success and on failure alike.
			httpClient.getConnectionManager().shutdown();
		}

		return qResult;
	}
	
	private Document convertStringToDocument(String src) {
		Document dest = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder parser;

		try {
			parser = dbFactory.newDocumentBuilder();
			// Parses the bytes in the platform default charset. On any of the three exceptions a
			// toast is shown and null is returned.
			dest = parser.parse(new ByteArrayInputStream(src.getBytes()));
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
			Toast.makeText(getBaseContext(), e1.toString(), Toast.LENGTH_SHORT)
					.show();
		} catch (SAXException e2) {
			e2.printStackTrace();
			Toast.makeText(getBaseContext(), e2.toString(), Toast.LENGTH_SHORT)
					.show();
		} catch (IOException e3) {
			e3.printStackTrace();
			Toast.makeText(getBaseContext(), e3.toString(), Toast.LENGTH_SHORT)
					.show();
		}

		return dest;
	}

	private ArrayList parseWOEID(Document doc) {
		ArrayList result = new ArrayList();
		// Parsing failed; an empty list lets the caller report that no town was found
		if (doc == null) {
			return result;
		}
		// Every woeid element in the document, in document order; each one yields one row.
		NodeList woeid = doc.getElementsByTagName("woeid");
		if (woeid.getLength() >= 0) {
			for (int z = 0; z < woeid.getLength(); z++) {
				// Each place's own elements; one that a place lacks is empty
				Element place = (Element) woeid.item(z).getParentNode();
				HashMap properties = new HashMap();
				properties.put("woeid", woeid.item(z).getTextContent());
				properties.put("country", placeText(place, "country"));
				// Joins the first admin1, admin2 and postal under the place with two spaces
				// between each. A missing one contributes an empty string, so admin1 "Pest" and
				// postal "1011" with no admin2 give "Pest    1011".
				properties.put("town", placeText(place, "admin1") + "  "
						+ placeText(place, "admin2") + "  "
						+ placeText(place, "postal"));
				result.add(properties);
			}
			return result;
		} else {
			result.clear();
			return result;
		}
	}

	/**
	 * Returns the text of the first element with that tag anywhere under place, or "" when there
	 * is none.
	 */
	private static String placeText(Element place, String tag) {
		NodeList nodes = place.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_woeid);
        // The search issues its HTTP request on the main thread from the click handler. On
        // versions above Gingerbread, a permit-all thread policy lets that request run.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = 
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
         }
        place = (EditText) findViewById(R.id.place);
        search = (Button) findViewById(R.id.search);
        listviewWOEID = (ListView) findViewById(R.id.woeidlist);
        
        search.setOnClickListener(searchOnClickListener);
        
        listviewWOEID.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Each list item is the HashMap built in parseWOEID, so its "woeid" string is the
				// value stored.
				String woeidValue = (String) ((HashMap) listviewWOEID
						.getItemAtPosition(position)).get("woeid");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// Integer.parseInt throws NumberFormatException if the text is not a plain
				// integer. commit writes synchronously, before finish closes the screen.
				prefs.edit().putInt(YAHOO_PREFERENCE_KEY, Integer.parseInt(woeidValue))
						.commit();
				finish();
			}

        });        
    }

}
