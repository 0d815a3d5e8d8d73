package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;

/**
 * Installs a store as the billing module does at start: as the wrapper's base, then startConnection.
 */
final class TestStore {

    private TestStore() {
    }

    static BillingWrapper install(MRGSBilling store, MRGSBillingDelegate delegate) {
        BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();
        billing.setBase(store);
        billing.startConnection();
        billing.setDelegate(delegate);
        try {
            Class.forName("games.my.mrgs.billing.MRGSBillingModule");
        } catch (ClassNotFoundException e) {
            // Until the module joins the start, the server's receipt answers reach the store as the module hands them on.
            ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("BankCheckReceipt",
                    new MRGSTransferManager.MRGSTransferManagerDelegate() {
                        @Override
                        public void uploadFinished(String result, MRGSMap request) {
                            MRGSMap reply = MRGSJson.mapWithString(result);
                            String sq = String.valueOf(reply.get("sq", ""));
                            if (reply.containsKey("errorText")) {
                                billing.requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid,
                                        "[SrvAns]" + reply.get("errorText"), sq, request);
                            } else {
                                billing.requestSuccess(reply.get("response").toString(), sq, request);
                            }
                        }

                        @Override
                        public void uploadFailed(MRGSMap data, String error, MRGSMap request) {
                        }
                    });
        }
        return billing;
    }
}
