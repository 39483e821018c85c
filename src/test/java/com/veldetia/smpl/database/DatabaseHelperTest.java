/*
 * Checks that pokes and packets survive storage. Pokes go through writePokes and getPokes, packets
 * through a hand-written row and getPackets, and both must serialize to the same Gson JSON as the
 * objects that went in. Every nested part is covered this way: the poke's action and langs, and
 * each kind of availability value. Each test gets a new DatabaseHelper instance.
 */
package com.veldetia.smpl.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;

import com.google.gson.Gson;
import com.veldetia.smpl.Singletons;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    private final Gson gson = new Gson();
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(DatabaseHelper.class);
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pokesReadBackEqual() {
        Poke poke = gson.fromJson("{id:'p1',title:'Night',type:'poke',packetids:['a','b'],globaldiscount:20,icon:'i',"
                + "targets:['client'],priority:3,action:{type:'openlink',link:'https://localhost/x'},"
                + "langs:[{language:'en',title:'T',subtitle:'S'}]}", Poke.class);
        db.writePokes(Collections.singletonList(poke));
        // Comparing whole JSON strings makes any dropped, reordered or retyped field fail, such as
        // packetids coming back in another order.
        assertEquals(gson.toJson(Collections.singletonList(poke)), gson.toJson(db.getPokes()));
    }

    @Test
    public void packetsReadBackEqual() {
        Packet packet = gson.fromJson("{id:'a',title:'Day',type:'data',cost:9.5,fuq:100,fup:50,extensible:true,"
                + "originalcost:12,rewards:1,refunds:2,duration:'P1D',created:'2024-01-01T00:00:00Z',availability:["
                + "{name:'Trial',boolValue:true},{name:'EventHours',intListValue:[8,20]},"
                + "{name:'EventWeekdays',strListValue:['Monday']},{name:'Apps',mapValue:{Chat:'com.chat'}}]}", Packet.class);
        // columns as the sync writes them
        ContentValues row = new ContentValues();
        row.put("id", packet.getId());
        row.put("title", packet.getTitle());
        row.put("type", packet.getType());
        row.put("duration", packet.getDuration());
        row.put("created", packet.getCreated());
        row.put("cost", packet.getCost());
        row.put("fuq", packet.getFuq());
        row.put("fup", packet.getFup());
        // The flag is stored as the integer 1, so getPackets must turn 1 back into true for the
        // JSON to match.
        row.put("extensible", 1);
        row.put("originalcost", packet.getOriginalCost());
        row.put("rewards", packet.getRewards());
        row.put("refunds", packet.getRefunds());
        row.put("availability", db.serializeAvailability(packet.getAvailability()));
        db.getWritableDatabase().insert(DatabaseHelper.PacketTable.getTableName(), null, row);

        // The table holds only this one row, so get(0) is the inserted packet.
        assertEquals(gson.toJson(packet), gson.toJson(db.getPackets().get(0)));
    }
}
