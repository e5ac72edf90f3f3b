package seldera.cardiff.ac.uk.filter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;

/**
 * Wraps a builder with an optional default configuration and an exclusion filter
 */
public class FilterConfig{
    public GsonBuilder builder;

    /**
     * Without an argument the default settings are applied.
     */
    public FilterConfig(){

        initialize(true);
    }

    public FilterConfig(boolean useDefaults){
        initialize(useDefaults);
    }

    /** Creates the builder and applies the default configuration if requested */
    private void initialize(boolean useDefaults){
        this.builder = new GsonBuilder();
        if(useDefaults)
            this.configure();
    }

    /** Applies the default builder settings */
    private void configure(){
        builder.serializeNulls();
        builder.enableComplexMapKeySerialization();
        builder.serializeSpecialFloatingPointValues();
        builder.setDateFormat(DateFormat.LONG);
    }

    /**
     * Each call adds a new NotificationFilter to the same builder before building, so repeated
     * calls add it again.
     */
    public Gson build(){

        builder.setExclusionStrategies(new NotificationFilter());
        return builder.create();

    }

}
