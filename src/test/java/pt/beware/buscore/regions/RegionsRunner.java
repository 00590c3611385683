package pt.beware.buscore.regions;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runs a test class under the regions flavor: Robolectric loads the resource package that
 * scripts/android-res.sh builds with the src/regions/res overlay (target/resources-regions.ap_,
 * named in test_config-regions.properties) instead of the main one. The compiled classes are the
 * same; the overlay keeps every resource id.
 */
public class RegionsRunner extends RobolectricTestRunner {

    public RegionsRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = RegionsRunner.class.getResourceAsStream("/com/android/tools/test_config-regions.properties")) {
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("no regions resource package: run scripts/android-res.sh (mvn generate-sources)", e);
        }
        return properties;
    }
}
