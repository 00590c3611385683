/*
 * Fetches the survey list the same way as WSGetSurveyList, caching the body in a file and reading
 * it with Gson. Nothing is stored; the parsed SurveyList is posted as a SurveysListMessage. The
 * base URL comes from the constructor argument, or from defaultURL when that argument is null or
 * empty.
 */
package pt.beware.surveys.online;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.domain.SurveyList;
import pt.beware.surveys.messages.SurveysListMessage;
import pt.beware.surveys.utils.Utils;

public class WSGetSurveyList2 extends WSBase{
	
	private Context context;
	private boolean testing;

	private String url = "?Request=" +
			"[surveylist=true;" +
			"IDCustomer=$IDCOSTUMER$;" +
			"IDValidation=$IDVALIDATION$;" +
			"IDAsset=$IDASSET$;" +
			"Date=$DATE$;" +
			"APPVersion=$APPVERSION$;" +
			"RFormat=XML;" +
			"]";
	
	/**
	 * Fallback base used when the constructor receives null or "".
	 */
	private String defaultURL = "http://rest.service.example/MA_4SURVEY/Default.aspx";
	
	
	public WSGetSurveyList2(SurveyConfig sc, Context ctx, String def){
		
		if(def != null && !def.equals(""))
			defaultURL = def;
		// The base is prepended before the $…$ tokens are replaced, so tokens inside a passed base
		// URL would be replaced too.
		url = defaultURL + url;
		
		String asset = "ANDROID" + sc.getIDAsset();
		String date = sc.getDate();
		String apv = sc.getAppVersion();
		String idValidation = sc.getIDValidation();
		String customer = sc.getIDCustomer();
		url = url.replace("$IDASSET$", asset);
		url = url.replace("$DATE$", date);
		url = url.replace("$APPVERSION$", apv);
		url = url.replace("$IDVALIDATION$", idValidation);
		url = url.replace("$IDCOSTUMER$", customer);
		Utils.print("URL: " + url);
		initParser(url);
		context = ctx;
	}
	
	@Override
	public void run() {
		
		try {
			Utils.print("IS TESTING ? " + testing);
			HttpResponse response = client.execute(request);
			
			File f = getCacheFile();
			
			// This path reports through the Handler with tag "survey" instead of EventBus, so it
			// needs setHandler to have been called.
			if(f == null){
				Utils.print("Couldnt create file!");
				sendMessage("survey", false);
				return;
			}
			
			InputStreamReader is = new InputStreamReader(response.getEntity().getContent());
		    StringBuilder sb = new StringBuilder();
		    BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		    
		    Utils.print("Writing to file...");
		    try {
		        BufferedReader br = new BufferedReader(is);
		        String read = br.readLine();

		        while(read != null) {
		            bw.append(read);
		            read = br.readLine();
		        }
		    } finally {
		        is.close();
		        bw.close();
		    }
			
			FileInputStream fis = new FileInputStream(f);
			InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
			JsonReader jr = new JsonReader(reader);
			Gson g = new Gson();
			SurveyList fetched_surveys = g.fromJson(jr, SurveyList.class);
			
			Utils.print("List is null? "+(fetched_surveys == null));
			
			// Success is posted even when Gson yields null, so receivers must handle a null list.
			EventBus.getDefault().post(new SurveysListMessage(true, fetched_surveys));
			
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure posts false with no list, and the cache file is not deleted.
			EventBus.getDefault().post(new SurveysListMessage(false, null));
			return;
		}
	}
	
	/**
	 * Same path and behaviour as WSGetSurveyList's helper: the old file is removed and an empty
	 * one created, or null is returned on IOException.
	 */
	private File getCacheFile(){
		File f = null;
		File dir = context.getDir("utils", Context.MODE_PRIVATE);
		f = new File(dir, "response.txt");
		try {
			if(f.exists())
				f.delete();
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return f;
	}
	
}
