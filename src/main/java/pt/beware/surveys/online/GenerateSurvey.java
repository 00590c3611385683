/*
 * Runs on its own thread to turn a survey file kept in the app's private "utils" directory into a
 * saved Survey. It parses the file as XML through a SurveyParser, saves the survey the parser
 * built and posts a GenerateSurveyMessage on the default EventBus. That message reports success
 * with the survey's internal id, or failure when the file is missing, no survey element was
 * parsed, or any exception is thrown.
 */
package pt.beware.surveys.online;

import android.content.Context;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.messages.GenerateSurveyMessage;
import pt.beware.surveys.utils.Utils;

public class GenerateSurvey extends Thread {

	private Context context;
	private int survey_id;
	
	public GenerateSurvey(Context context, int survey_id) {
		this.survey_id = survey_id;
		this.context = context;
		
	}

	protected XMLReader xr;
	private SAXParser sp;
	private SAXParserFactory spf;

	@Override
	public void run() {
		// For survey_id 12 this resolves to survey__12.txt; getDir creates the directory when it
		// does not exist yet.
		File file = new File(context.getDir("utils", Context.MODE_PRIVATE), "survey__" + survey_id + ".txt");
		Utils.print("Fetching file: " + file.getName());
		if (file.exists()) {
			Utils.print("File exists!");


			FileInputStream surveyFile;
			try {
				surveyFile = new FileInputStream(file);
				InputStreamReader input = new InputStreamReader(surveyFile);
				spf = SAXParserFactory.newInstance();
				sp = spf.newSAXParser();
				xr = sp.getXMLReader();

				SurveyParser parser = new SurveyParser();
				xr.setContentHandler(parser);
				xr.parse(new InputSource(input));

				// Null when the XML never opened a survey element, since only that start tag
				// assigns currentSurvey.
				Survey survey = parser.currentSurvey;
				if (survey != null) {
					survey.save();
					EventBus.getDefault().post(new GenerateSurveyMessage(true, survey.internal_id));
				} else {
					EventBus.getDefault().post(new GenerateSurveyMessage(false));
				}	

			} catch (Exception e) {
				e.printStackTrace();
				EventBus.getDefault().post(new GenerateSurveyMessage(false));
			}
		} else {
			Utils.print("File does not exist!");
			EventBus.getDefault().post(new GenerateSurveyMessage(false));
		}
	}
}
