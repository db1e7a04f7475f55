/*
 * Handles one send_message request element. execute reads the rci_request payload and the targets
 * list, turns them into device and group command targets, and submits them to a completion service
 * backed by shared executors; for synchronous replies it then waits for them. writeResults
 * serializes any error and each target's results inside a send_message wrapper. The targets list,
 * error and replyAttr are filled by execute and read by writeResults, so execute must run first.
 * Each device target gets its own command built from the same rci_request element and cache flag.
 */
package com.pelviza.ws.sci;

import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.util.SystemLog;
import com.pelviza.config.util.XmlHelper;
import com.pelviza.dms.CommandTarget;
import com.pelviza.dms.DeviceCommandTarget;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.Group;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.db.ConfigDB;
import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.rm.db.ManagedDeviceOfferingDB;
import net.embr.rm.db.ManagedDeviceOfferingSQLObj;
import net.embr.util.db.DisplayListManager;
import net.embr.util.db.Table2;

import org.w3c.dom.Element;

public class SendMessageCmd {

    /**
     * Filled by getTargets in document order, which is also the order in which writeResults emits
     * per-target output.
     */
    private List<CommandTarget> targets = new ArrayList<CommandTarget>();

    /**
     * Stays null unless execute catches an exception; when set, writeResults writes it before any
     * target results.
     */
    private RciCommandError error = null;
    private Element commandElement;
    /**
     * Defaults to synchronous, so writeResults still loops over targets if execute fails before
     * reading the reply attribute.
     */
    private String replyAttr = SCIProtocol.REPLY_ATTR_SYNCH;
    /**
     * Admin space of the caller; empty means unscoped, otherwise it names the group used to bound
     * device targets.
     */
    private String userNameSpace;

    public SendMessageCmd(Element commandElement, String userNameSpace)
    {
        this.commandElement = commandElement;
        this.userNameSpace = userNameSpace;
    }

    public void execute()
    {
        try {

            Element rciRequestElement = XmlHelper.getChildByName(commandElement, "rci_request");     //get child rci_request

            /*
             * Check rciRequestElement
             */
            if (rciRequestElement == null)
                throw new Exception("Invalid send_message request, rci_request not specified.");

            // Boolean.parseBoolean yields true only for a case-insensitive "true", so any other
            // value, including a misspelling, turns caching off.
            boolean cache = Boolean.parseBoolean(XmlHelper.getAttribute(commandElement, SCIProtocol.CACHE_ATTR, "true"));    //cache is used unless the client disables it
            replyAttr         = XmlHelper.getAttribute(commandElement, SCIProtocol.REPLY_ATTR, SCIProtocol.REPLY_ATTR_SYNCH);                                     //synchronous or asynchronous messages?
            SystemLog.debug("Processing sci msg");

            getTargets(commandElement, rciRequestElement, targets, cache);


            int threadsSubmitted = targets.size();

            // A new completion service is built per call over the executors shared by all
            // requests.
            DeviceCommandCompletionService dcCompletionService = SingleMaxThreadExecutor.getCompletionService();


            // Submit commands to target plugins queue.
            for (CommandTarget t : targets)
            {
                // Targets of any other CommandTarget type are not submitted but still count toward
                // threadsSubmitted.
                if ( t instanceof DeviceCommandTarget )
                {
                    dcCompletionService.submit((DeviceCommandTarget)t);
                }
                else if ( t instanceof GroupCommandTarget )
                {
                    dcCompletionService.submit((GroupCommandTarget)t);
                }
            }

            // Wait for all commands to be completed.
            if (replyAttr.equals(SCIProtocol.REPLY_ATTR_SYNCH))
            {
                // One poll per submitted target, each waiting at most 60 seconds, so for example 3
                // slow targets can hold the request for up to 180 seconds.
                for (int i = 0; i < threadsSubmitted; i++)
                {
                    try {
                        Future<?> f = dcCompletionService.poll(60L, TimeUnit.SECONDS);
                        // A poll timeout ends the wait for all remaining targets and returns
                        // without setting error.
                        if (f == null)
                            return;

                        // get rethrows a target's failure, which is printed and skipped so the
                        // remaining completions are still collected.
                        f.get();
                    } catch ( Exception e )
                    {
                        e.printStackTrace();

                    }
                }
            }

        } catch (Exception e) {
            // Any request-level failure, such as a missing rci_request or targets element or an
            // unknown target tag, becomes error code 301 carrying the exception message.
            error = new RciCommandError("", 301, 1, e.getMessage());
        }
    }

    public void writeResults(OutputStream out) throws IOException
    {

        // getBytes uses the platform default charset for the wrapper tags and the error XML.
        out.write(("<" + SCIProtocol.SEND_MESSAGE_CMD + ">\n").getBytes());

        if (error != null)
        {
            StringBuilder sb = new StringBuilder();
            error.toXml(sb, "  ");
            out.write(sb.toString().getBytes());
        }

        // Asynchronous replies contain only the wrapper and any error, since the targets may still
        // be running.
        if (replyAttr.equals(SCIProtocol.REPLY_ATTR_SYNCH))
        {
            for (CommandTarget t : targets)
            {
                t.writeResults(out);
            }
        }

        out.write(("</" + SCIProtocol.SEND_MESSAGE_CMD + ">\n").getBytes());
    }

    /**
     * Walks the direct children of targets in order: group children need a name attribute and
     * device children an id. Any other tag aborts the request with an exception, and targets
     * already added stay in the list.
     */
    private void getTargets(Element sciMsgTarget, Element rciRequestElement, List<CommandTarget> targets, boolean cache) throws Exception
    {

        Element targetsElement = XmlHelper.getChildByName(sciMsgTarget, "targets");    //get child targets

        /*
         * The rci_request elements are sent to the targets.
         * Check targetsElement
         */
        if (targetsElement == null)
            throw new Exception("Invalid send_message request. No targets specified.");

        List<Element> targetChildren = XmlHelper.getChildren(targetsElement);
        Iterator<Element> iter = targetChildren.iterator();

        while (iter.hasNext())
        {
            Element e = iter.next();

            if ("group".equals(e.getTagName()))
            {
                String groupName = XmlHelper.getAttribute(e, "name");
                createGroupTarget(groupName, targets, rciRequestElement, cache);
            }
            else if ("device".equals(e.getTagName()))
            {
                String deviceId = XmlHelper.getAttribute(e, "id");
                createDeviceTarget(deviceId, targets, rciRequestElement, cache);
            }
            else
            {
                throw new Exception("Invalid target. Unknown target " + e.getTagName());
            }
        }
    }

    private void createDeviceTarget(String deviceId, List<CommandTarget> targets, Element rciRequestElement, boolean cache) throws Exception
    {
        RciCommand rciCommand;

        if (deviceId == null || deviceId.length() == 0)
            throw new Exception("Invalid target. Device ID not specified.");

        GroupManager groupManager = (GroupManager) ServerInfo.getInstance()
        .getExtension("GroupManager");

        // The id "all", in any letter case, expands to many devices: every managed device offering
        // when the admin space is empty, otherwise every member of the admin-space group. An empty
        // result throws.
        if ("all".equalsIgnoreCase(deviceId))
        {
            if (userNameSpace.length() == 0) {

                ConfigDB db = new ConfigDB();
                Table2 table = new Table2(db, new ManagedDeviceOfferingDB());
                ManagedDeviceOfferingSQLObj obj = new ManagedDeviceOfferingSQLObj();
                DisplayListManager displayManager = new DisplayListManager(table, obj);
                displayManager.setPageSize(-1); //returns all devices
                displayManager.getItems();
                List itemsList = displayManager.getItemsArray();

                if (itemsList.size() == 0)
                {
                    throw new Exception("No devices available.");
                }

                Iterator<ManagedDeviceOffering> iter = itemsList.iterator();
                while (iter.hasNext())
                {
                    ManagedDeviceOffering md = iter.next();
                    // The factory is called once per device, so each target holds its own command
                    // instance.
                    rciCommand = DeviceCommandFactory.create(rciRequestElement, cache);
                    targets.add(new DeviceCommandTarget(md.getDeviceID(), rciCommand));
                }
            }
            else
            {
                Group group = groupManager.getGroup(userNameSpace);
                if (null == group) {
                    throw new Exception("Unknown admin space: " + userNameSpace);
                }
                Collection<String> devices = group.getMembers();

                if (devices.size() == 0)
                {
                    throw new Exception("No devices available.");
                }

                Iterator<String> iter = devices.iterator();
                while (iter.hasNext())
                {
                    String device = iter.next();
                    rciCommand = DeviceCommandFactory.create(rciRequestElement, cache);
                    targets.add(new DeviceCommandTarget(device, rciCommand));
                }
            }
        }
        else
        {

            // The test is length greater than one, so a one-character admin space takes the
            // unscoped branch like an empty one.
            if (userNameSpace.length() > 1)
            {
                Group currentGroup = groupManager.getGroup(userNameSpace);
                if (null == currentGroup) {
                    throw new Exception("Unknown admin space: " + userNameSpace);
                }
                rciCommand = DeviceCommandFactory.create(rciRequestElement, cache);
                // The admin-space group is passed along with the device id; membership of the
                // device is not checked here.
                targets.add(new DeviceCommandTarget(deviceId, currentGroup, rciCommand));
            }
            else
            {
                rciCommand = DeviceCommandFactory.create(rciRequestElement, cache);
                targets.add(new DeviceCommandTarget(deviceId, rciCommand));
            }
        }
    }

    /**
     * Group targets keep the raw rci_request element, the cache flag and the caller's admin space;
     * expanding the group into devices is left to GroupCommandTarget.
     */
    private void createGroupTarget(String groupName, List<CommandTarget> targets, Element rciRequestElement, boolean cache) throws Exception
    {
        if (groupName == null || groupName.length() == 0)
            throw new Exception("Invalid target. Group name not specified.");

        targets.add(new GroupCommandTarget(userNameSpace, groupName, rciRequestElement, cache));
    }
}
