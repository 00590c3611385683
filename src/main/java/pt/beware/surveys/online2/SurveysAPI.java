/*
 * Retrofit call that GETs Default.aspx with the given string as the Request query.
 */
package pt.beware.surveys.online2;

import io.reactivex.Single;

import pt.beware.surveys.domain.SurveyItem;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SurveysAPI {
    @GET("Default.aspx")
    Single<SurveyItem> getSurveyItem(@Query(value="Request") String url);
}
