/*
 * Submits one answered survey by filling a URL template with config values, the submission time
 * and every answer, then parsing the XML reply with ResponseParser. A positive result marks the
 * survey's SurveyItem completed, deletes the local Survey, starts SyncSurveys and posts
 * SubmitMessage(true). Any other outcome keeps the survey stored and posts false. The constructor
 * must run first, and setURL must run before start.
 */
package pt.beware.surveys.online;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.xml.sax.InputSource;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.messages.SubmitMessage;
import pt.beware.surveys.utils.Utils;

/**
 * Envia uma resposta para o servidor.
 * Recebe apenas uma resposta.
 *
 */
public class WSSubmitSurvey extends WSBase{

	private Survey survey;
	private String url;

	private SurveyConfig config;
	
	public void setURL(String u){
		url = u;

		final String app = config.getIDAsset();
		final String dt = config.getDate();
		final String apv = config.getAppVersion();
		final String idValidation = config.getIDValidation();
		final String idc = config.getIDCustomer();
		final String idt = config.getIDType();
		final String ids = String.valueOf(survey.getSurveyID());
		final String lang = config.getLanguage();
		final String mac = config.getMacAddress();
		
		Calendar now = Calendar.getInstance();
		// The pattern writes "%20" literally, so the date and time arrive already URL-encoded
		// between them.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
		String dateSubmission = df.format(now.getTime());
		
		url = url.replace("[@ida]", "ANDROID" + app);
		url = url.replace("[@dat]", dateSubmission);
		url = url.replace("[@lan]", lang);
		url = url.replace("[@apv]", config.getAppVersion());
		
		String answers = "";
		// Build the sequence of answers
		for(Group g : survey.getGroups()){
			for(Question q : g.getQuestions()){
				
				// For group 3 and question 5 with answers (10,"yes") and (11,"no"), this loop
				// yields 3%22:%225%22:%22Answer=[10%22:%22yes%22%7C%2211%22:%22no]%22;%22.
				answers += g.getID()  + "%22:%22" + q.getQuestionID() + "%22:%22Answer=[";
				
				int i = 0;
				for(Answer a : q.getAnswers()){	
					 
					Utils.print("Answer to " + q.getQuestionName() + " " + a.getUserAnswer());
					// The last answer closes the bracket; every earlier one is followed by an
					// encoded quote-pipe-quote separator.
					if(i == q.getAnswers().size()-1){
						answers += a.getAnswerID()  + "%22:%22" + smallEncoding(a.getUserAnswer()) + "]%22;%22";
					}
					else{
						answers += a.getAnswerID()  + "%22:%22" + smallEncoding(a.getUserAnswer()) + "%22%7C%22";
					}
					
					i++;
				}
				// A question with no answers still closes its "Answer=[".
				if(i == 0)
					answers += "]%22;%22";
				
			}
		}
		
		// Raw quotes in the template are encoded before the answers go in; URLEncoder has already
		// encoded any quotes inside the answers.
		url = url.replaceAll("\"", "%22");
		url = url.replace("[@suv]", answers);
		
		Utils.print("URL: " + url);
		
		setParser(new ResponseParser());
		initParser(url);
	}
	
	/**
	 * Constructor for a submit
	 * @param s - the survey with all answers
	 * @param sc - the survey configuration
	 */
	public WSSubmitSurvey(Survey s, SurveyConfig sc) {
		config = sc;
		survey = s;
	}
	
	/**
	 * URLEncoder uses form encoding, so spaces become "+". If encoding fails, the input is
	 * returned unchanged.
	 */
	private String smallEncoding(String s){
		try {
			s = URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	private String smallEncoding(int s){
		String t = String.valueOf(s);
		try {
			t = URLEncoder.encode(t, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return t;
	}
	
	@Override
	public void run(){
		try {
			HttpResponse response = client.execute(request);
			if(getParser() != null){
				xr.setContentHandler(getParser());
				xr.parse(new InputSource(response.getEntity().getContent()));
				// The server's verdict comes from the response object that ResponseParser built
				// during the parse.
				if(((ResponseParser) getParser()).getResponse().isResult()){
					
					Utils.print("Internal SurveyItem ID: " + survey.getSurveyItemID());
					
					SurveyItem si = Data.getInstance().getSurveyItemByInternalID(survey.getSurveyItemID());
					if(si != null){
						si.setCompleted(true);
						si.update();
					}
					
					// The local survey is deleted only after its SurveyItem has been marked
					// completed.
					survey.delete();
					
					new SyncSurveys(config).start();
					
					sendEvent(true);
				}else{
					saveAndStore();
					sendEvent(false);
				}
			}else{
				sendEvent(false);
			}
		} catch (Exception e) {
			// Guardar resposta na App
			saveAndStore();
			// On a network or parse failure, the survey is kept locally before false is posted.
			sendEvent(false);
			e.printStackTrace();
		} 
	}
	
	private void sendEvent(boolean sent){
		EventBus.getDefault().post(new SubmitMessage(sent));
	}
	
	/**
	 * Keeps the unsent Survey by updating it, and still marks its SurveyItem completed. The logged
	 * count is the number of surveys stored locally.
	 */
	public void saveAndStore(){
		survey.update();
		Utils.print("Internal SurveyItem ID: " + survey.getSurveyItemID());
		SurveyItem si = Data.getInstance().getSurveyItemByInternalID(survey.getSurveyItemID());
		if(si != null){
			si.setCompleted(true);
			si.update();
		}
		Utils.print("[SURVIMPORTTANT]Could not send. Saving instead. Total missing surveys: " + Data.getInstance().getAllSurveys().size());
	}
}
