/*
 * Fetches the survey list and copies the reply body into a private cache file. Gson then reads the
 * file back as a JSON SurveyList. Surveys not yet stored are saved, and stored ones get their URLs
 * and dates refreshed. The cache file is deleted on success, and a FetchSurveysMessage reports the
 * outcome.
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
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.SurveyList;
import pt.beware.surveys.messages.FetchSurveysMessage;
import pt.beware.surveys.utils.Utils;

public class WSGetSurveyList extends WSBase{
	
	private Context context;

	/**
	 * Template whose $…$ tokens the constructor replaces after prepending the configured base URL.
	 */
	private String url = "?Request=" +
			"[surveylist=true;" +
			"IDCustomer=$IDCOSTUMER$;" +
			"IDValidation=$IDVALIDATION$;" +
			"IDAsset=$IDASSET$;" +
			"Date=$DATE$;" +
			"APPVersion=$APPVERSION$;" +
			"RFormat=XML;" +
			"]";
	
	public WSGetSurveyList(SurveyConfig sc, Context ctx){
		// For example, asset ID 12 gives IDAsset=ANDROID12.
		String asset = "ANDROID" + sc.getIDAsset();
		String date = sc.getDate();
		String apv = sc.getAppVersion();
		String idValidation = sc.getIDValidation();
		String customer = sc.getIDCustomer();
		url = sc.getBaseURL() + url;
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
			
			HttpResponse response = client.execute(request);
			
			// The file is deleted and recreated on each run; WSGetSurveyList2 uses the same
			// "utils/response.txt" path.
			File f = getCacheFile();
			
			if(f == null){
				Utils.print("Couldnt create file!");
				EventBus.getDefault().post(new FetchSurveysMessage(false));
				return;
			}
			
			InputStreamReader is = new InputStreamReader(response.getEntity().getContent());
		    StringBuilder sb = new StringBuilder();
		    BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		    
		    Utils.print("Writing to file...");
		    try {
		        BufferedReader br = new BufferedReader(is);
		        // Lines are appended with no separator, so the file holds the body without its
		        // line breaks; JSON parsing does not depend on them.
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
			
			// If Gson yields null, nothing is stored but the run still ends by posting success.
			if(fetched_surveys != null){
				Utils.print("List has " + fetched_surveys.getSurveys().size() + " surveys");
				for(SurveyItem s : fetched_surveys.getSurveys()){
					// For a survey already stored, only the four fields below are copied onto the
					// stored item before update persists it; its other local fields are kept.
					if(!Data.getInstance().hasSurveyItem(s)){
						s.save();
					}else{
						SurveyItem f_s = Data.getInstance().getSurveyItem(s.getId());
						// Update the missing fields
						f_s.setAccess_url(s.getAccess_url());
						f_s.setSend_url(s.getSend_url());
						f_s.setStart_date(s.getStart_date());
						f_s.setEnd_date(s.getEnd_date());
						f_s.update();
					}
				}
			}
			
			// Delete the file
			f.delete();
			
		} catch (Exception e) {
			// On any failure, including writing or parsing, false is posted and the cache file is
			// left in place.
			e.printStackTrace();
			EventBus.getDefault().post(new FetchSurveysMessage(false));
			return;
		}
		EventBus.getDefault().post(new FetchSurveysMessage(true));
	}
	
	/**
	 * Returns a new empty file, or null if creation throws; run treats null as a failed fetch.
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
