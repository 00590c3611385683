package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Answer to GetAppInformation: information categories, each with its pages in several languages.
 */
@Root(name = "response", strict = false)
public class AppInformationResponse {

    @ElementList(name = "Categories", required = false)
    private List<AppInfoCategory> appInfoCategoryList;

    public AppInformationResponse() {
        super();
    }

    public List<AppInfoCategory> getAppInfoCategoryList() {
        return appInfoCategoryList;
    }

    /**
     * The Contents list must be present (it may be empty).
     */
    @Root(name = "Category", strict = false)
    public static class AppInfoCategory {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "Name", required = false)
        private String name;
        @ElementList(name = "Contents", required = false)
        private List<CategoryContent> categoryContentList;

        public AppInfoCategory() {
            super();
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<CategoryContent> getCategoryContentList() {
            return categoryContentList;
        }
    }

    /**
     * One page: Language ("PT" or "EN", required) and Title as attributes, the HTML as the
     * element's text (best in a CDATA section).
     */
    @Root(name = "Content", strict = false)
    public static class CategoryContent {

        @Attribute(name = "Language", required = false)
        private String language;
        @Attribute(name = "Title", required = false)
        private String title;
        @Text(required = false, data = true)
        private String htmlContent;

        public CategoryContent() {
            super();
        }

        public String getLanguage() {
            return language;
        }

        public String getTitle() {
            return title;
        }

        public String getHtmlContent() {
            return htmlContent;
        }
    }
}
