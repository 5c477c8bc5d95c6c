/*
 * Feeds person and group requests to the indicator processor. Every request reports to one
 * listener, which pushes both final and published results into blocking queues. Requests are
 * queued before startProcess, so the order in which results arrive shows the processor's
 * scheduling. The test waits on the queues with timeouts because results need not arrive on the
 * test thread. tearDown stops the processor after each test.
 */
package com.android.htccontacts.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the list rows rest on: a row's request reaches its listener, a request closed or
 * re-pointed while it waits gives no result for what it no longer serves, the newest request runs
 * first.
 */
@RunWith(RobolectricTestRunner.class)
public class IndicatorStackProcessorTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final IndicatorStackProcessor mProcessor = new IndicatorStackProcessor();
    /**
     * Final results, in the order the listener received them.
     */
    private final LinkedBlockingQueue<IndicatorResult> mResults = new LinkedBlockingQueue<IndicatorResult>();
    /**
     * Published intermediate results, such as a group's member count.
     */
    private final LinkedBlockingQueue<IndicatorResult> mPublished = new LinkedBlockingQueue<IndicatorResult>();
    // Requests hold their listener weakly: the test keeps it.
    private final IndicatorResultListener mListener = new IndicatorResultListener() {
        public void onIndicatorResult(IndicatorResult result) {
            mResults.add(result);
        }

        public void onPublishResult(IndicatorResult result) {
            mPublished.add(result);
        }
    };

    @After
    public void tearDown() {
        // Stops the processor that the test started.
        mProcessor.destroyProcess();
    }

    private PersonIndicatorRequest person(long id) {
        // The id goes both into the bundle and into the request; results are told apart by the
        // bundle's contactId.
        return new PersonIndicatorRequest(mContext, mListener, bundle(id), id);
    }

    private static Bundle bundle(long id) {
        Bundle b = new Bundle();
        b.putLong("contactId", id);
        return b;
    }

    private long nextContactId() throws InterruptedException {
        // Waits up to five seconds for the next result and returns its contactId, failing when
        // none arrives.
        IndicatorResult result = mResults.poll(5, TimeUnit.SECONDS);
        assertNotNull("no result reached the listener", result);
        return result.getBundle().getLong("contactId");
    }

    @Test
    public void resultsReachTheirListener() throws Exception {
        mProcessor.addRequest(person(7));
        Bundle b = new Bundle();
        b.putString("groupName", "Family");
        mProcessor.addRequest(new GroupIndicatorRequest(mContext, mListener, b, "Family"));
        mProcessor.startProcess();

        // The group request was added last, so its result comes first.
        IndicatorResult group = mResults.poll(5, TimeUnit.SECONDS);
        assertEquals("Family", group.getBundle().getString("groupName"));
        // The Family group has no members here, so its total count is 0.
        assertEquals(0, group.getTotalCount());
        // The group screen unboxes the member count, published before the result.
        assertEquals(Integer.valueOf(0), mPublished.poll(0, TimeUnit.SECONDS).getPublishResult("MEMBER_COUNT"));
        IndicatorResult person = mResults.poll(5, TimeUnit.SECONDS);
        assertEquals(7, person.getBundle().getLong("contactId"));
        assertNull(person.getStatusInfo().mStatusMessage);
    }

    @Test
    public void staleRequestsAreDropped() throws Exception {
        PersonIndicatorRequest closed = person(1);
        PersonIndicatorRequest recycled = person(2);
        mProcessor.addRequest(closed);
        mProcessor.addRequest(recycled);
        // Closed before the processor starts, so contact 1 must never produce a result.
        closed.close();
        // The row now shows contact 3: the request for 2 is re-pointed and queued again.
        recycled.changePersonId(bundle(3), 3);
        // Re-added after being re-pointed, the same request must still deliver only once, for
        // contact 3.
        mProcessor.addRequest(recycled);
        mProcessor.startProcess();

        assertEquals(3, nextContactId());
        // Neither contact 1 nor contact 2 may show up within half a second.
        assertNull(mResults.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void newestRequestRunsFirst() throws Exception {
        PersonIndicatorRequest first = person(1);
        mProcessor.addRequest(first);
        mProcessor.addRequest(person(2));
        mProcessor.addRequest(person(3));
        // Bound again: it moves to the top, once.
        first.changePersonId(bundle(1), 1);
        // Trace: queued 1, 2, 3, then 1 again, so the expected order is 1, 3, 2, with no second
        // result for 1.
        mProcessor.addRequest(first);
        mProcessor.startProcess();

        assertEquals(1, nextContactId());
        assertEquals(3, nextContactId());
        assertEquals(2, nextContactId());
        assertNull(mResults.poll(500, TimeUnit.MILLISECONDS));
    }
}
