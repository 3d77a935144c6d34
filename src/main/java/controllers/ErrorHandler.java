/*
 * Replaces Play's default error responses with the program's own pages. Each of the four handlers
 * turns the request header into a request with an empty body, renders its template in the
 * request's preferred language and returns an already completed result with the matching status.
 * Server errors in development mode take the production path, so both modes show the same page.
 * The superclass, built from the injected configuration, environment, source mapper and router,
 * decides which handler runs.
 */
package controllers;

import com.typesafe.config.Config;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import play.Environment;
import play.api.OptionalSourceMapper;
import play.api.UsefulException;
import play.api.routing.Router;
import play.http.DefaultHttpErrorHandler;
import play.i18n.MessagesApi;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

import views.html.errorPages.badRequest;
import views.html.errorPages.internalServerError;
import views.html.errorPages.notFound;
import views.html.errorPages.unauthorized;

/**
 * The program's own pages for a request without a page (404), a bad request (400), a refused one
 * (403) and a server error (500, its error id written to the log with the exception), inside the
 * program's frame. Configured as play.http.errorHandler.
 */
@Singleton
public class ErrorHandler extends DefaultHttpErrorHandler {

    /**
     * Gives each failing request's preferred language to the templates.
     */
    private final MessagesApi messagesApi;

    @Inject
    public ErrorHandler(final Config config, final Environment environment, final OptionalSourceMapper sourceMapper,
                        final Provider<Router> routes, final MessagesApi messagesApi) {
        // Passed on unchanged; the superclass uses them to dispatch each error to the matching
        // handler below.
        super(config, environment, sourceMapper, routes);
        this.messagesApi = messagesApi;
    }

    @Override
    protected CompletionStage<Result> onNotFound(final Http.RequestHeader request, final String message) {
        // The templates take a full request, but an error may come before any body is read, so the
        // header gets an empty body; each handler below takes the same step.
        final Http.Request page = request.withBody(new Http.RequestBody(null));
        return CompletableFuture.completedFuture(Results.notFound(
                notFound.render(request.method() + " " + request.uri(), page, messagesApi.preferred(request))));
    }

    @Override
    protected CompletionStage<Result> onBadRequest(final Http.RequestHeader request, final String message) {
        final Http.Request page = request.withBody(new Http.RequestBody(null));
        return CompletableFuture.completedFuture(Results.badRequest(
                badRequest.render(request.method() + " " + request.uri(), page, messagesApi.preferred(request))));
    }

    @Override
    protected CompletionStage<Result> onForbidden(final Http.RequestHeader request, final String message) {
        final Http.Request page = request.withBody(new Http.RequestBody(null));
        return CompletableFuture.completedFuture(Results.forbidden(unauthorized.render(page, messagesApi.preferred(request))));
    }

    @Override
    protected CompletionStage<Result> onProdServerError(final Http.RequestHeader request, final UsefulException exception) {
        final Http.Request page = request.withBody(new Http.RequestBody(null));
        // The page shows exception.id, the id Play gave this error.
        return CompletableFuture.completedFuture(Results.internalServerError(
                internalServerError.render(exception.id, page, messagesApi.preferred(request))));
    }

    /** As in production: the program has no development pages. */
    @Override
    protected CompletionStage<Result> onDevServerError(final Http.RequestHeader request, final UsefulException exception) {
        return onProdServerError(request, exception);
    }
}
