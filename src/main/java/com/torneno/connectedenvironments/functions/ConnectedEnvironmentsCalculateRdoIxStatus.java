/*
 * Exposes an expression function that asks a connected environment how a local design object
 * compares with its copy there. eval resolves the object's type to a registered remote definition
 * and exports the object by UUID through that definition's IxApi client. It uses the V2 streamed
 * export when the definition has the StreamedIx capability and V1 otherwise. It packs a JSON
 * metadata part and the exported zip into a multipart body and posts it to the environment's
 * rdoComparisonStatus feature. The reply's comparisonStatus field comes back in lower case, and
 * failures surface as ScriptException.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.codegen.http.client.AutoCloseableResponse;
import com.torneno.codegen.http.client.ExportResponse;
import com.torneno.codegen.http.client.RdoZipContent;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.remote.ApiClientSupplier;
import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.object.remote.capability.RemoteDesignObjectCapabilityService;
import com.torneno.rdo.client.api.IxApi;
import com.torneno.rdo.client.invoker.ApiClient;
import com.torneno.rdo.client.invoker.ApiException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ConnectedEnvironmentsCalculateRdoIxStatus extends Function {
    private static final long serialVersionUID = 1L;
    public static final String FN_NAME = "connectedenvironments_calculateRdoIxStatus";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Feature name passed to makeFeatureRequest; it selects the comparison endpoint on the
     * connected environment.
     */
    public static final String GET_REMOTE_DESIGN_OBJECT_COMPARISON_STATUS = "rdoComparisonStatus";

    private final transient RemoteRegistry remoteRegistry;
    private final transient ApiClientSupplier<ApiClient, RemoteDesignObjectDefinition> apiClientSupplier;
    private final transient ConnectedEnvironmentsService connectedEnvironmentsService;
    private final transient RemoteDesignObjectCapabilityService capabilityService;

    /**
     * Multipart part names; the body carries the metadata part first and the zipFile part second.
     */
    public static final String METADATA_PART_NAME = "metadata";
    public static final String ZIP_FILE_PART_NAME = "zipFile";

    public ConnectedEnvironmentsCalculateRdoIxStatus(RemoteRegistry remoteRegistry, ApiClientSupplier<ApiClient, RemoteDesignObjectDefinition> apiClientSupplier, ConnectedEnvironmentsService connectedEnvironmentsService, RemoteDesignObjectCapabilityService capabilityService) {
        this.remoteRegistry = remoteRegistry;
        this.apiClientSupplier = apiClientSupplier;
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.capabilityService = capabilityService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // 0 - tag type
        // 1 - uuid
        // 2 - connected environment Id
        check(value, 3, 3);
        Type rdoType = (Type) Type.TYPE.castStorage(value[0], context);
        String uuidStr = (String) Type.STRING.castStorage(value[1], context);
        // The environment id arrives as integer storage and is widened to long for the service
        // call.
        Long connectedEnvironmentId = ((Integer)Type.INTEGER.castStorage(value[2], context)).longValue();

        // An unregistered type fails here, before any client is built or any remote call is made.
        Optional<RemoteDesignObjectDefinition> optionalRdo = remoteRegistry.getRemoteObjectForType(rdoType);
        if (!optionalRdo.isPresent()) {
            throw new ScriptException(String.format("Unable to find RDO definition for type %s", rdoType));
        }
        RemoteDesignObjectDefinition rdoDefinition = optionalRdo.get();
        IxApi ixApi = apiClientSupplier.getApiOrThrow(IxApi.class, rdoDefinition);

        UUID uuid;
        // A malformed UUID string is rejected before the export request, so no remote call happens
        // for it.
        try {
            uuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            throw new ScriptException(String.format("Unable to convert %s into UUID", uuidStr), e);
        }
        JsonObject metadata = new JsonObject();

        // The metadata is a single-field JSON object, {"typeQName": <qualified type name>}, sent
        // as UTF-8 bytes.
        metadata.add("typeQName", new JsonPrimitive(rdoType.getQNameAsString()));
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody(METADATA_PART_NAME, new Gson().toJson(metadata).getBytes(StandardCharsets.UTF_8));
        boolean exportV2 = capabilityService.hasCapability(rdoDefinition, "StreamedIx");

        // The export response stays open for the whole block, so its content is still readable
        // while the multipart body carrying it is built and sent below; it closes once the status
        // has been read or an exception leaves the block.
        try (AutoCloseableResponse<RdoZipContent> closeableResponse = ((exportV2) ?
                ixApi.designObjectsIXObjectExportSupportV2UuidGetInStreamingMode(uuid) :
                ixApi.designObjectsIXObjectExportSupportV1UuidGetInStreamingMode(uuid))) {

            // The export data is cast to ExportResponse; any other runtime type throws and is
            // reported by the generic catch at the end.
            ExportResponse exportResponse = (ExportResponse)closeableResponse.getData();
            builder.addBinaryBody(ZIP_FILE_PART_NAME, exportResponse.getContent());
            HttpEntity entity = builder.build();

            HttpResponse response = connectedEnvironmentsService.makeFeatureRequest(connectedEnvironmentId, GET_REMOTE_DESIGN_OBJECT_COMPARISON_STATUS, entity);
            // Only an exact 200 counts as success; any other code, including other 2xx codes,
            // raises an error.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ScriptException(String.format("Unable to retrieve design object comparison status for UUID %s and type %s", uuidStr, rdoType));
            }
            JsonObject responseObj = JsonParser.parseReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8.name())).getAsJsonObject();
            // A reply without a comparisonStatus field throws here and is reported by the generic
            // catch as an unknown error.
            String comparisonStatus = responseObj.get("comparisonStatus").getAsString();

            // The status is lower-cased whatever case the remote side uses, so "ABC" is returned
            // as "abc".
            return Type.STRING.valueOf(comparisonStatus.toLowerCase());
        } catch (
                ApiException | EnvironmentException e) {
            // Failures of the export call or of the environment request are reported as failures
            // to retrieve the object's contents.
            throw new ScriptException(String.format("Unable to retrieve design object contents for UUID %s and type %s", uuidStr, rdoType), e);
        } catch (IOException e) {
            throw new ScriptException(String.format("Unable to serialize/deserialize remote status calculation request for UUID %s and type %s", uuidStr, rdoType), e);
        } catch (Exception e) {
            throw new ScriptException(String.format("Unknown error when calculating remote status for UUID %s and type %s", uuidStr, rdoType), e);
        }
    }
}
