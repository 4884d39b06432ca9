/*
 * Binds proxy records to the generic sync adapter. It keeps its own reference to the proxy table
 * adapter and installs a converter that turns a record into a bulk payload.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk;

public class ProxyApiAdapter extends ApiAdapterAbstract<ProxyDBModel, ProxyBulk> {

    private ProxyDBAdapter mProxyDBAdapter;

    public ProxyApiAdapter(ProxyDBAdapter proxyDBAdapter) {
        mProxyDBAdapter = proxyDBAdapter;

        setDBAdapter(mProxyDBAdapter);
        setToApiConverter(new ProxyToApiConverter());
    }

    /**
     * Lets a caller supply its own converter, for instance a subclass of ProxyToApiConverter, in
     * place of the default one.
     */
    public ProxyApiAdapter(ProxyDBAdapter proxyDBAdapter, ProxyToApiConverter converter) {
        mProxyDBAdapter = proxyDBAdapter;

        setDBAdapter(mProxyDBAdapter);
        setToApiConverter(converter);
    }

    /**
     * Builds the bulk payload from the type, host, port, identity id and update time; the record's
     * server id is not included.
     */
    public static class ProxyToApiConverter implements ConverterToApi<ProxyDBModel, ProxyBulk> {

        @Override
        public ProxyBulk toApiModel(ProxyDBModel model) {
            return new ProxyBulk(
                    model.getType(),
                    model.getHost(),
                    model.getPort(),
                    model.getIdentityId(),
                    model.getUpdatedAtTime()
            );
        }
    }


}
