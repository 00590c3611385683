/*
 * Downloads one survey, parses its XML with SurveyParser and posts a FetchSurveyMessage with the
 * outcome. setURL must be called before start, because it builds the request and installs the
 * parser.
 */
package pt.beware.surveys.online;

import de.greenrobot.event.EventBus;

import pt.beware.surveys.messages.FetchSurveyMessage;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

public class WSGetSurvey extends WSBase {

	private String survey_url;

	public WSGetSurvey() {
	}

	public void setURL(String access_url, String send_url, int id) {
		String app = SurveysManager.getConfig().getIDAsset();
		String dt = SurveysManager.getConfig().getDate();
		String lang = SurveysManager.getConfig().getLanguage().toLowerCase();
		String apv = SurveysManager.getConfig().getAppVersion();

		survey_url = access_url;
		// Each placeholder is a literal text swap from SurveysManager's config; for example
		// "…?a=[@ida]" with asset ID 7 becomes "…?a=7".
		survey_url = survey_url.replace("[@ida]", app);
		survey_url = survey_url.replace("[@dat]", dt);
		survey_url = survey_url.replace("[@lan]", lang);
		survey_url = survey_url.replace("[@apv]", apv);

		Utils.print(survey_url);

		// The parser receives the unexpanded access_url together with send_url and id.
		setParser(new SurveyParser());
		((SurveyParser) getParser()).setUrls(access_url, send_url, id);
		initParser(survey_url);
	}

	@Override
	public void run() {
		try {
			executeRequest();
		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new FetchSurveyMessage(false));
			return;
		}
		// On success the new survey's internal_id is read from the parser, which filled
		// currentSurvey during the parse.
		EventBus.getDefault()
				.post(new FetchSurveyMessage(true,
						((SurveyParser) getParser()).currentSurvey.internal_id));
	}

}
