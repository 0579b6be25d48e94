/*
 * Base for API results that keeps the Retrofit response it was built from, possibly null.
 */
package app.result;

import retrofit2.Response;

public abstract class ApiResponse {

    private final Response<?> response;

    public ApiResponse(Response<?> response) {
        this.response = response;
    }

    public final Response<?> getResponse() {
        return response;
    }
}
