/*
 * Draws a field's boundary as closed rings of straight segments by sampling one precomputed unit
 * circle and passing each segment to the caller's Stroke; mastered fields get a fourth, diagonal
 * ring.
 */
package dev.pellavex.tensuraheavenlyvirtues.visual;

import net.minecraft.world.phys.Vec3;

/** Boundary rings of a field: three perpendicular circles, plus a diagonal one when mastered, emitted as stroke segments. */
public final class FieldBoundary {
    /**
     * Has 97 entries over 96 steps, so the last point repeats the first and every ring closes.
     */
    private static final double[][] CIRCLE = new double[97][2];
    static { for (int i=0;i<CIRCLE.length;i++){double a=i*Math.PI*2/96;CIRCLE[i][0]=Math.cos(a);CIRCLE[i][1]=Math.sin(a);} }
    private FieldBoundary(){}

    @FunctionalInterface public interface Stroke { void draw(Vec3 a, Vec3 b, double width, double alpha, boolean lateral); }

    public static void emit(Vec3 center,double radius,boolean mastered,int segments,double scale,double opacity,double intensity,Stroke stroke){
        if(radius<=0||opacity<=0||intensity<=0)return;
        int n=Math.clamp(segments,24,96);double alpha=Math.clamp(opacity*1.35*Math.min(1.5,intensity),0,1);
        for(int axis=0;axis<(mastered?4:3);axis++){Vec3 previous=null;
            // Because i*96/n truncates, n=24 samples every 4th point while n=50 spaces them
            // unevenly; i=n always lands on 96.
            for(int i=0;i<=n;i++){int step=i*96/n;double ca=CIRCLE[step][0]*radius,cb=CIRCLE[step][1]*radius;Vec3 point;
                point=switch(axis){case 1->center.add(ca,cb,0);case 2->center.add(0,ca,cb);case 3->center.add(ca/Math.sqrt(2),cb,ca/Math.sqrt(2));default->center.add(ca,0.07,cb);};
                if(previous!=null)stroke.draw(previous,point,(axis==0?0.12:0.085)*scale,alpha,axis==1||axis==2);previous=point;}}
    }
}
