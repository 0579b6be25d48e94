/*
 * Check-in result built from a Retrofit response, keeping its body, or directly from a
 * CheckInResponse with a null response. getToken returns null when no body exists, including a
 * null response.
 */
package app.result;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.CheckInResponse;

import retrofit2.Response;

public final class CheckInResult extends ApiResponse {

    private final CheckInResponse checkIn;

    public CheckInResult(Response<CheckInResponse> response) {
        super(response);
        this.checkIn = response == null ? null : response.body();
    }

    public final String getToken() {
        CheckInResponse checkIn = this.checkIn;

        return checkIn == null ? null : checkIn.token();
    }

    public CheckInResult(CheckInResponse checkIn) {
        super(null);
        this.checkIn = checkIn;
    }
}
