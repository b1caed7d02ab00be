/*
 * Adapts an event transport onto a dispatcher: each scheduled event is packed with the stored
 * destination, name, transformer and encoding into one DispatchRequest and handed to the
 * dispatcher held in errorHandler. send is schedule with a callback that discards any reported
 * exception.
 */
package unnamed;

public final class ApiCall implements EventTransport {
   public final TransportDestination client;
   public final String path;
   public final PayloadEncoding options;
   public final PayloadTransformer callback;
   public final TransportDispatcher errorHandler;

   public ApiCall(TransportDestination client, String path, PayloadEncoding options, PayloadTransformer callback, TransportDispatcher errorHandler) {
      super();
      this.client = client;
      this.path = path;
      this.options = options;
      this.callback = callback;
      this.errorHandler = errorHandler;
   }

   /**
    * Callback target for send; it takes the exception and does nothing with it.
    */
   public static void ignoreError(Exception exception) {
   }

   @Override
   public void schedule(TransportEvent event, ScheduleCallback scheduleCallback) {
      this.errorHandler.dispatch(DispatchRequest.builder().setDestination(this.client).setEvent(event).setTransportName(this.path).setTransformer(this.callback).setEncoding(this.options).build(), scheduleCallback);
   }

   @Override
   public void send(TransportEvent event) {
      this.schedule(event, exception -> ignoreError(exception));
   }

   public TransportDestination getClient() {
      return this.client;
   }
}
