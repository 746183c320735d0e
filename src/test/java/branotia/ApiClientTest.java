package branotia;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CardGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void failedAnswersMapToRetryStatuses() {
        CardGatewayStandIn otherServer = new CardGatewayStandIn();
        ApiClient client = new ApiClient(otherServer.getPaymentUrl());
        otherServer.setGatewayErrors(1);
        assertEquals(4, client.completePayment("token", new JSONObject(), null).getStatus());
        assertEquals(5, client.completePayment("token", new JSONObject(), null).getStatus());
        otherServer.close();
        assertEquals(2, client.completePayment("token", new JSONObject(), null).getStatus());
    }
}
