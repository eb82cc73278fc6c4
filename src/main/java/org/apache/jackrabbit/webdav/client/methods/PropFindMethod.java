/*
 * Builds a PROPFIND request for a set of property names at a given depth, accepts only a 207
 * Multi-Status reply, and passes each returned property to the registered IPropFindHandler as
 * plain strings. The constructor sets the request body and the Depth header.
 * processMultiStatusBody then loops over the responses, over each response's statuses and over the
 * properties under each status. valueText flattens every value to text.
 */
package org.apache.jackrabbit.webdav.client.methods;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavMethods;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.Status;
import org.apache.jackrabbit.webdav.header.DepthHeader;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.PropfindInfo;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * PROPFIND for the listed property names that, besides the usual multistatus result, hands every
 * returned property to an IPropFindHandler while the response is read. Takes the place of the
 * library's class of the same name.
 */
public class PropFindMethod extends DavMethodBase {
    /**
     * Null until set; without a handler the multistatus body is still parsed, but nothing is
     * reported.
     */
    private IPropFindHandler propFindHandler;

    public PropFindMethod(String uri, DavPropertyNameSet propNameSet, int depth) throws IOException {
        super(uri);
        // PROPFIND_BY_PROPERTY sends a prop element that lists the given names, instead of asking
        // for all properties or only their names.
        setRequestBody(new PropfindInfo(DavConstants.PROPFIND_BY_PROPERTY, propNameSet));
        // The Depth header limits the request to the resource itself (0), to it and its direct
        // members (1), or to the whole tree.
        setRequestHeader(new DepthHeader(depth));
    }

    /**
     * The handler is called from executeMethod, once the multistatus body has been parsed.
     */
    public void setPropFindHandler(IPropFindHandler handler) {
        this.propFindHandler = handler;
    }

    @Override
    public String getName() {
        return DavMethods.METHOD_PROPFIND;
    }

    @Override
    protected boolean isSuccess(int statusCode) {
        // Any other code, even 200, counts as a failure for this method.
        return statusCode == DavServletResponse.SC_MULTI_STATUS;
    }

    /**
     * Feeds the properties response by response, each with the href and the status of its propstat.
     * Names are local names ("getcontentlength"), values are trimmed text, "" for empty properties.
     */
    @Override
    protected void processMultiStatusBody(MultiStatus multiStatus, HttpState state, HttpConnection conn) {
        if (propFindHandler == null) {
            return;
        }
        for (MultiStatusResponse response : multiStatus.getResponses()) {
            String href = response.getHref();
            for (Status status : response.getStatus()) {
                int code = status.getStatusCode();
                // The status line is rebuilt from the code alone: a 404 propstat gives "HTTP/1.1
                // 404 Not Found", whatever the server actually wrote.
                String statusLine = "HTTP/1.1 " + code + " " + HttpStatus.getStatusText(code);
                for (DavProperty<?> property : response.getProperties(code)) {
                    // The handler gets only the name's local part, so properties with the same
                    // local name in different namespaces look the same to it.
                    propFindHandler.handleProperty(href, code, statusLine, property.getName().getName(),
                            valueText(property.getValue()));
                }
            }
        }
    }

    /**
     * Text of a parsed property value: the trimmed string, the local name of an element (such as
     * "collection" in a resourcetype), several of these separated by spaces, or "" for none.
     */
    private static String valueText(Object value) {
        if (value == null) {
            return "";
        }
        // Parts of a collection are joined by single spaces and empty parts are dropped, so the
        // parts "collection" and "" give "collection".
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value) {
                String s = valueText(o);
                if (s.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(s);
                }
            }
            return sb.toString();
        }
        // Element is tested before Node because every Element is a Node; in the other order an
        // element would give its text instead of its name. getLocalName is null for elements built
        // without namespace support, hence the fallback to the tag name.
        if (value instanceof Element) {
            Element e = (Element) value;
            return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
        }
        if (value instanceof Node) {
            return ((Node) value).getTextContent().trim();
        }
        // Anything else, such as a String, becomes its trimmed toString.
        return value.toString().trim();
    }
}
