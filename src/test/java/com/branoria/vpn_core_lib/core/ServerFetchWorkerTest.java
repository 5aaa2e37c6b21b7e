/*
 * Runs ServerFetchWorker through WorkManager against a local BackendServer and checks what it
 * saves: this device's server links as configs, and its status under USER_SUBS/UPDATE_SUBS. The
 * device id is derived from android_id as in QSTileServiseTest. A second run with a changed status
 * must keep the same saved guids. The backend is stopped in finally, so its port is freed even
 * when an assertion fails.
 */
package com.branoria.vpn_core_lib.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.TestApp;
import app.storage.SettingsStore;
import app.vpn2.BackendKt;
import backend.BackendServer;
import com.tencent.mmkv.MMKV;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerFetchWorkerTest {
    @Test
    public void workerSavesTheDevicesLinksAndStatus() throws Exception {
        Context context = TestApp.prepare();
        Settings.Secure.putString(context.getContentResolver(), "android_id", "worker-device");
        String deviceId = UUID.nameUUIDFromBytes("worker-device".getBytes(StandardCharsets.UTF_8)).toString();
        BackendServer backend = new BackendServer(0);
        try {
            MMKV.mmkvWithID("SETTING").encode(BackendKt.BACKEND_URL_KEY, backend.baseUrl());
            String query = "?security=reality&sni=a.example&fp=chrome&pbk=k&sid=1&type=tcp&flow=";
            backend.addLink(deviceId, "vless://id1@one.example:443" + query + "#One");
            // Neither this http link nor the other device's link below is expected among the
            // results, so the test waits for exactly two saved configs.
            backend.addLink(deviceId, "http://bad.example/");
            backend.addLink(deviceId, "trojan://pw@two.example:443" + query + "#Two");
            backend.addLink("another-device", "vless://id3@three.example:443" + query + "#Three");
            backend.setStatus(deviceId, "working");

            OneTimeWorkRequest request = OneTimeWorkRequest.from(ServerFetchWorker.class);
            // The Operation future completes once the request is enqueued. The next line expects
            // the worker to have already succeeded, while the saved configs are still polled for.
            WorkManager.getInstance(context).enqueue(request).getResult().get();
            assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(request.getId()).get().getState());
            // Returns the guid list once it holds two entries, and null otherwise so await keeps
            // polling.
            List<?> guids = QSTileServiseTest.await(() -> SettingsStore.getConfigGuids().size() == 2 ? SettingsStore.getConfigGuids() : null);
            assertNotNull(guids);
            // Newest first; each is saved under its subscription id.
            assertEquals("Two", SettingsStore.getServerConfig((String) guids.get(0)).getRemarks());
            assertEquals(guids.get(1), SettingsStore.getServerConfig((String) guids.get(1)).getSubscriptionId());
            assertEquals("working", MMKV.mmkvWithID("USER_SUBS").decodeString("UPDATE_SUBS"));
            // The next hourly run replaces the servers instead of listing them twice.
            backend.setStatus(deviceId, "cancel");
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(ServerFetchWorker.class)).getResult().get();
            QSTileServiseTest.await(() -> "cancel".equals(MMKV.mmkvWithID("USER_SUBS").decodeString("UPDATE_SUBS")) ? "" : null);
            // Gives any late saves 200 ms to land before comparing. The same guids mean the
            // servers were replaced in place, not added again.
            Thread.sleep(200);
            assertEquals(guids, SettingsStore.getConfigGuids());
        } finally {
            backend.stop();
        }
    }
}
