/*
 * Turns any Throwable into a RetrofitException, prints and optionally logs it, then reports it to
 * a BaseView by kind and hides the progress indicator. The work runs inside the constructor
 * through handleError, so creating an ErrorHandler is the call that handles the error. HTTP
 * failures also have their error body parsed with Gson when it is JSON, and its error field is
 * sent to Analytics. The mask constructor fills defaults, and the two-argument form uses it to
 * default logging off and the cause to null.
 */
package unnamed;

import java.io.IOException;

import com.google.gson.Gson;

import kotlin.ExceptionsKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.HttpException;

import ua.brilelia.analytics.Analytics;
import ua.brilelia.network.rx.RetrofitException;

/**
 * Filters an error and reports it to the screen through the BaseView callbacks.
 *
 * @param throwable Throwable  - type of your error
 */
public final class ErrorHandler
{
    public final Throwable throwable;
    public final BaseView baseView;
    public final boolean shouldLogErrors;

    public final Throwable cause;

    public static final Companion Companion = new Companion(null);

    public static final class Companion
    {
        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }

        public Companion()
        {
        }
    }

    public ErrorHandler(Throwable throwable, BaseView baseView, boolean shouldLogErrors, Throwable cause)
    {
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        Intrinsics.checkNotNullParameter(baseView, "baseView");
        this.throwable = throwable;
        this.baseView = baseView;
        this.shouldLogErrors = shouldLogErrors;
        this.cause = cause;
        // handleError reads all four fields, so it must stay after their assignments or it would
        // see unset values.
        this.handleError();
    }

    public ErrorHandler(Throwable throwable, BaseView baseView, boolean shouldLogErrors, Throwable cause, int mask, DefaultConstructorMarker marker)
    {
        // Bit 4 of mask forces shouldLogErrors to false and bit 8 forces cause to null; mask 12
        // sets both, mask 0 keeps the passed values.
        this(throwable, baseView, ((mask & 4) != 0) ? false : shouldLogErrors, ((mask & 8) != 0) ? null : cause);
    }

    public ErrorHandler(Throwable throwable, BaseView baseView)
    {
        // 12 is 4 plus 8, so this means no logging and no cause.
        this(throwable, baseView, false, null, 12, null);
    }

    public final RetrofitException toRetrofitException(Throwable error)
    {
        HttpUrl httpUrl = null;
        // HttpException errors become HTTP exceptions. The URL text is "null" when the response or request is
        // missing.
        if (error instanceof HttpException)
        {
            retrofit2.Response<?> errorResponse = ((HttpException) error).response();
            if (errorResponse != null)
            {
                Response response = errorResponse.raw();
                if (response != null)
                {
                    Request request = response.request();
                    if (request != null) httpUrl = request.url();
                }
            }
            return RetrofitException.Factory.createHttpException(String.valueOf(httpUrl), errorResponse);
        }
        else if (error instanceof IOException)
        {
            return RetrofitException.Factory.createNetworkException((IOException) error);
        }
        else
        {
            // Any error that is neither an HTTP nor an IO failure, including runtime exceptions,
            // ends up here.
            return RetrofitException.Factory.createUnexpectedException(error);
        }
    }

    public final void handleError()
    {
        RetrofitException retrofitException = toRetrofitException(throwable);
        // The stack trace is printed on every call; shouldLogErrors only controls the extra Logger
        // line.
        retrofitException.printStackTrace();
        if (shouldLogErrors)
        {
            String message = retrofitException.getMessage();
            if (message == null)
            {
                // Fallback text so Logger never receives a null message.
                message = "Throwable default";
            }
            Logger.log("NetworkErrorHandler", message);
        }
        if (cause != null)
        {
            // cause is added as suppressed to the converted exception before the view is notified.
            ExceptionsKt.addSuppressed(retrofitException, cause);
        }


        // Each kind reaches exactly one BaseView callback; for HTTP the view is notified before
        // the body is parsed for analytics.
        switch (retrofitException.getKind())
        {
            case HTTP:
            {
                this.baseView.httpError(retrofitException);
                ErrorBody errorBody = this.parseErrorBody(retrofitException);
                // The analytics event carries only the parsed error value, which comes from the
                // empty ErrorBody whenever parsing fails.
                Analytics.INSTANCE.logEvent("error_happens", MapsKt.mapOf(TuplesKt.to("error", errorBody.getError())));
                break;
            }
            case NETWORK:
            {
                this.baseView.networkError();
                break;
            }
            case UNEXPECTED:
            {
                this.baseView.unexpectedError(retrofitException);
                break;
            }
        }
        // Runs after the switch on every path, so progress is hidden whatever the error kind.
        this.baseView.showProgress(false);
    }

    /**
     * The match ignores case and checks only the subtype, so application/json and application/JSON
     * give true, while text/plain or a missing content type gives false.
     */
    public final boolean isJsonBody(ResponseBody body)
    {
        MediaType contentType = body.contentType();
        if (contentType != null)
        {
            String subtype = contentType.subtype();
            if (subtype != null)
            {
                return StringsKt.equals(subtype, "json", true);
            }
        }

        return false;
    }

    /**
     * Every failure path, including no response, no error body, a non-JSON type, a read error or a
     * null parse, yields ErrorBody.Companion.empty() rather than null.
     */
    public final ErrorBody parseErrorBody(RetrofitException exception)
    {
        Intrinsics.checkNotNullParameter(exception, "exception");
        ErrorBody errorBody;
        retrofit2.Response<?> errorResponse = exception.getResponse();
        ResponseBody body = null;
        if (errorResponse != null)
        {
            body = errorResponse.errorBody();
        }
        if (body != null && this.isJsonBody(body))
        {
            try
            {
                // string() consumes the body, so a later read of the same body gets no content.
                String string = body.string();
                // A body the view has already read comes back empty, which Gson parses as null.
                ErrorBody parsed = new Gson().fromJson(string, ErrorBody.class);
                return parsed != null ? parsed : ErrorBody.Companion.empty();
            }
            catch (IOException e)
            {
                errorBody = ErrorBody.Companion.empty();
                return errorBody;
            }
        }
        else
        {
            errorBody = ErrorBody.Companion.empty();
        }
        return errorBody;
    }
}
