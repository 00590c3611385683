/*
 * Background thread that uploads every stored survey and removes the ones the server accepts.
 * sendSurvey fills the survey's send URL with config values, the current time and an encoded
 * answer list, then initParser builds the reader, client and request that the following execute
 * call uses, so that order must hold. A true result in the reply marks the linked SurveyItem
 * completed and deletes the survey; a false result or any exception keeps it for a later run.
 */
package pt.beware.surveys.online;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.utils.Utils;

public class SyncSurveys extends Thread {

	private HttpClient client;
	private HttpGet request;
	private SAXParser sp;
	private SAXParserFactory spf;
	private XMLReader xr;
	private ResponseParser parser;
	SurveyConfig config;

	public SyncSurveys(SurveyConfig config) {
		this.config = config;
	}

	@Override
	public void run() {
		// Every stored survey counts as pending; they are sent one after another on this thread.
		List<Survey> surveys = Data.getInstance().getAllSurveys();

		Utils.print("[SURVIMPORTTANT] Missing surveys size: " + surveys.size());

		for (Survey survey : surveys)
			sendSurvey(survey);
	}

	private void sendSurvey(Survey survey) {
		String sendURL = survey.getSendURL();

		String idAsset = config.getIDAsset();
		String apv = config.getAppVersion();
		String lan = config.getLanguage();

		// Get current date
		Calendar c = Calendar.getInstance();
		// "%20" holds no pattern letters, so it is copied as is, giving an already encoded space
		// between date and time; the colons stay unencoded.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
		String date = df.format(c.getTime());

		sendURL = sendURL.replace("[@ida]", "ANDROID" + idAsset);
		sendURL = sendURL.replace("[@dat]", date);
		sendURL = sendURL.replace("[@lan]", lan);
		sendURL = sendURL.replace("[@apv]", apv);
		
				
		String suv = "";

		for (Group group : survey.getGroups()) {
			for (Question question : group.getQuestions()) {

				// Per question: group id, encoded quote-colon-quote, question id, then Answer=[
				// and the answers joined by %22%7C%22 (quote, bar, quote) and closed by ]%22;%22.
				// Group 1, question 2 with answers 3 "yes" and 4 "a b" yields
				// 1%22:%222%22:%22Answer=[3%22:%22yes%22%7C%224%22:%22a+b]%22;%22.
				suv += group.getID() + "%22:%22" + question.getQuestionID()
						+ "%22:%22";

				suv += "Answer=[";

				int answer_index = 0;
				for (Answer answer : question.getAnswers()) {
					Utils.print("Answer to " + question.getQuestionName() + " "
							+ answer.getUserAnswer());
					if (answer_index == question.getAnswers().size() - 1) {
						suv += answer.getAnswerID() + "%22:%22"
								+ smallEncoding(answer.getUserAnswer())
								+ "]%22;%22";
					} else {
						suv += answer.getAnswerID() + "%22:%22"
								+ smallEncoding(answer.getUserAnswer())
								+ "%22%7C%22";
					}
					answer_index++;
				}
				// A question with no answers still closes its "Answer=[".
				if (answer_index == 0)
					suv += "]%22;%22";
			}
		}

		// Raw double quotes in the template are encoded before suv is inserted, so this pass never
		// touches the answer list.
		sendURL = sendURL.replaceAll("\"", "%22");
		sendURL = sendURL.replace("[@suv]", suv);

		// Finally we can call the URL =)

		parser = new ResponseParser();
		initParser(sendURL);

		Utils.print("[SURVIMPORTTANT] SEND PAST SURVEY. URL: " + sendURL);

		try {
			HttpResponse response = client.execute(request);
			if (parser != null) {
				
				xr.setContentHandler(parser);

				xr.parse(new InputSource(response.getEntity().getContent()));
								
				// A false result returns early, so the survey is kept and sent again on a later
				// run.
				if (parser.getResponse().isResult() == false) {
					return;
				} else {
					SurveyItem last = Data.getInstance().getSurveyItem(
							survey.getSurveyItemID());
					if (last != null) {
						last.setCompleted(true);
						last.update();
					}
				}
				
				survey.delete();

			}
		} catch (Exception e) {
			// Network, HTTP and parse errors are only printed; the survey stays stored.
			e.printStackTrace();

		}
	}
	
	protected void initParser(String url) {
		try {
			spf = SAXParserFactory.newInstance();
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			// Every external entity resolves to empty input, so a DTD or entity named in the reply
			// is never fetched.
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			request = new HttpGet();
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					20 * 1000);
			HttpConnectionParams
					.setSoTimeout(httpParameters, 20 * 1000);
			client = new DefaultHttpClient(httpParameters);

			request.setURI(new URI(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String smallEncoding(String s) {
		try {
			// Form encoding turns a space into + and & into %26; Java always supports UTF-8, so
			// the unencoded fallback is not reached.
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return s;
		}
	}

	private String smallEncoding(int s) {
		// URLEncoder leaves digits and the minus sign unchanged, so for any int this equals
		// String.valueOf(s).
		String res = String.valueOf(s);
		try {
			res = URLEncoder.encode(res, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}

}
