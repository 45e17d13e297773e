/*
 * Groups a validator, a request id and the JSON parameters of one request, all fixed when it is
 * built.
 */
package unnamed;

public final class IdentifiedRequest {
    public final SchemaValidator validator;

    public final String requestId;

    public final JsonObject params;
    
    public IdentifiedRequest(SchemaValidator validator, String requestId, JsonObject params) {
      super();

      this.validator = validator;
      this.requestId = requestId;
      this.params = params;
      CodeUtils.getString(params, "$id");


    }
}
