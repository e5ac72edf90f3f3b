package seldera.cardiff.ac.uk.filter;

import com.a.a.k;
import com.a.a.t;

/**
 * Wraps a builder with an optional default configuration and an exclusion filter
 */
public class FilterConfig{
    public t builder;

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
        this.builder = new t();
        if(useDefaults)
            this.configure();
    }

    /** Applies the default builder settings */
    private void configure(){
        builder.a();
        builder.b();
        builder.c();
        builder.a(1);
    }

    /**
     * Each call adds a new NotificationFilter to the same builder before building, so repeated
     * calls add it again.
     */
    public k build(){

        builder.a(new NotificationFilter());
        return builder.d();

    }

}
