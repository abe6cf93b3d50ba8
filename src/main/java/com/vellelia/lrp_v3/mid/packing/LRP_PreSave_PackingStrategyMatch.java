/*
 * Checks the temperature ranges on the rows of the "LRP_PackingStrategyMatch_L" detail table and
 * rejects the document by throwing CustomUserException, with a row-numbered message, at the first
 * problem found. Each row carries a high band and a low band, each with an upper and a lower
 * limit, for both a source side and a destination side. doCmd first checks each row whose state is
 * 1 or 2 on its own. It then compares every pair of rows through srcMaxMinTempComPare and
 * destMaxMinTempComPare, which either return a collision flag or throw directly. The -9999
 * sentinel is passed into both helpers, and no state is kept between calls.
 */
package com.vellelia.lrp_v3.mid.packing;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Holds no fields, so every call to doCmd works only from the document in the context it receives.
 */
public class LRP_PreSave_PackingStrategyMatch implements IExtService {
	
	/**
	 * Runs two passes over the same detail table: a per-row pass that checks limit order, then a
	 * pairwise pass that checks whether two rows overlap. Any failure ends the call with an
	 * exception, so the second pass only runs once every edited row has passed the first.
	 */
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

	    // The table name must match the document's detail table key, or the rows below are not the
	    // ones being saved.
	    DataTable dtLine = context.getDocument().get("LRP_PackingStrategyMatch_L");
	    // A document with no detail rows is rejected before any range logic runs, so both loops
	    // below can assume at least one row.
	    if(dtLine.size() <= 0){
            throw new CustomUserException(1, "匹配单明细行不允许为空！");  
	    }
	    // -9999 marks a temperature that has not been set
	    BigDecimal temperature = new BigDecimal(-9999.000).setScale(3);
	    for(int i = 0; i < dtLine.size(); i++){
	        BigDecimal srcMaxTempUpper = TypeConvertor.toBigDecimal(dtLine.getObject(i, "SrcMaxTempUpper"));
	        BigDecimal srcMaxTempLower = TypeConvertor.toBigDecimal(dtLine.getObject(i, "SrcMaxTempLower"));
	        BigDecimal srcMinTempUpper = TypeConvertor.toBigDecimal(dtLine.getObject(i, "SrcMinTempUpper"));
	        BigDecimal srcMinTempLower = TypeConvertor.toBigDecimal(dtLine.getObject(i, "SrcMinTempLower"));
            
	        BigDecimal destMaxTempUpper = TypeConvertor.toBigDecimal(dtLine.getObject(i, "DestMaxTempUpper"));
            BigDecimal destMaxTempLower = TypeConvertor.toBigDecimal(dtLine.getObject(i, "DestMaxTempLower"));
            BigDecimal destMinTempUpper = TypeConvertor.toBigDecimal(dtLine.getObject(i, "DestMinTempUpper"));
            BigDecimal destMinTempLower = TypeConvertor.toBigDecimal(dtLine.getObject(i, "DestMinTempLower"));
	        // Only the row's state decides whether it is checked here: states 0 and 3 are skipped,
	        // and states 1 and 2 are validated. Any other state falls through both branches
	        // unchecked.
	        if(dtLine.getState(i) == 0 || dtLine.getState(i) == 3)
                continue;
            
            if(dtLine.getState(i) == 1 || dtLine.getState(i) == 2){
                // Row numbers in messages are 1-based, so table index 0 is reported as row 1.
                int iNum = i+1;
                // A limit equal to the sentinel counts as unset. BigDecimal.compareTo ignores
                // scale, so a stored -9999 still matches the -9999.000 sentinel. The order check
                // only applies when both ends of the band are set.
                if(srcMaxTempUpper.compareTo(temperature) != 0 && srcMaxTempLower.compareTo(temperature) != 0){
                    // Upper must be strictly above lower; equal limits are rejected too. For
                    // example, upper 8 and lower 8 gives compareTo 0, which fails the <= 0 test.
                    if(srcMaxTempUpper.compareTo(srcMaxTempLower)<=0){
                        throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行【始发地高温下限】不能大于【始发地高温上限】！").toString());
                    }
                }
                if(srcMinTempUpper.compareTo(temperature) != 0 && srcMinTempLower.compareTo(temperature) != 0){
                    if(srcMinTempUpper.compareTo(srcMinTempLower)<=0){
                        throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行【始发地低温下限】不能大于【始发地低温上限】！").toString());
                    }
                }
                if(destMaxTempUpper.compareTo(temperature) != 0 && destMaxTempLower.compareTo(temperature) != 0){
                    if(destMaxTempUpper.compareTo(destMaxTempLower)<=0){
                        throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行【目的地高温下限】不能大于【目的地高温上限】！").toString());
                    }
                }
                if(destMinTempUpper.compareTo(temperature) != 0 && destMinTempLower.compareTo(temperature) != 0){
                    if(destMinTempUpper.compareTo(destMinTempLower)<=0){
                        throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行【目的地低温下限】不能大于【目的地低温上限】！").toString());
                    }
                }
                // Keeps the high band above the low band: the high band's lower limit may equal
                // the low band's upper limit but not fall below it. Lower 10 with upper 10 passes,
                // while lower 9 with upper 10 throws.
                if(srcMaxTempLower.compareTo(temperature) != 0 && srcMinTempUpper.compareTo(temperature) != 0){
                    if(srcMaxTempLower.compareTo(srcMinTempUpper)<0){
                        throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行【始发地低温上限】不能大于【始发地高温下限】！").toString());
                    }
                }
                // Same rule as the source check above, applied to the destination bands.
                if(destMaxTempLower.compareTo(temperature) != 0 && destMinTempUpper.compareTo(temperature) != 0){
                    if(destMaxTempLower.compareTo(destMinTempUpper)<0){
                        throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行【目的地低温上限】不能大于【目的地高温下限】！").toString());
                    }
                }
            }
	    }
        // Every ordered pair (i, j) is visited, so each row is tested against every other row in
        // both directions. The helpers test whether row i's ranges overlap row j's ranges, with
        // either range containing the other.
        for(int i = 0; i < dtLine.size(); i++){
            // Only row i is filtered by state here; the inner loop reads row j whatever its state,
            // and state 0 rows take part on both sides.
            if(dtLine.getState(i) == 3)
                continue;
            BigDecimal srcMaxTempUpper = TypeConvertor.toBigDecimal(dtLine.getObject(i, "SrcMaxTempUpper"));
            BigDecimal srcMaxTempLower = TypeConvertor.toBigDecimal(dtLine.getObject(i, "SrcMaxTempLower"));
            BigDecimal srcMinTempUpper = TypeConvertor.toBigDecimal(dtLine.getObject(i, "SrcMinTempUpper"));
            BigDecimal srcMinTempLower = TypeConvertor.toBigDecimal(dtLine.getObject(i, "SrcMinTempLower"));
            BigDecimal destMaxTempUpper = TypeConvertor.toBigDecimal(dtLine.getObject(i, "DestMaxTempUpper"));
            BigDecimal destMaxTempLower = TypeConvertor.toBigDecimal(dtLine.getObject(i, "DestMaxTempLower"));
            BigDecimal destMinTempUpper = TypeConvertor.toBigDecimal(dtLine.getObject(i, "DestMinTempUpper"));
            BigDecimal destMinTempLower = TypeConvertor.toBigDecimal(dtLine.getObject(i, "DestMinTempLower"));
            // Rows are compared in both orders (i against j, then j against i), and the helpers
            // are not symmetric in which row's one-sided limits they inspect, so both orders are
            // needed to cover every combination.
            for(int j = 0; j < dtLine.size(); j++){
                int iNum = i+1;int jNum = j+1;
                if(i != j){
                    BigDecimal srcMaxTempUpperOther = TypeConvertor.toBigDecimal(dtLine.getObject(j, "SrcMaxTempUpper"));
                    BigDecimal srcMaxTempLowerOther = TypeConvertor.toBigDecimal(dtLine.getObject(j, "SrcMaxTempLower"));
                    BigDecimal srcMinTempUpperOther = TypeConvertor.toBigDecimal(dtLine.getObject(j, "SrcMinTempUpper"));
                    BigDecimal srcMinTempLowerOther = TypeConvertor.toBigDecimal(dtLine.getObject(j, "SrcMinTempLower"));
                    BigDecimal destMaxTempUpperOther = TypeConvertor.toBigDecimal(dtLine.getObject(j, "DestMaxTempUpper"));
                    BigDecimal destMaxTempLowerOther = TypeConvertor.toBigDecimal(dtLine.getObject(j, "DestMaxTempLower"));
                    BigDecimal destMinTempUpperOther = TypeConvertor.toBigDecimal(dtLine.getObject(j, "DestMinTempUpper"));
                    BigDecimal destMinTempLowerOther = TypeConvertor.toBigDecimal(dtLine.getObject(j, "DestMinTempLower"));
                    
                    // orgFlag collects the source-side result and DesFlag the destination-side
                    // result for this pair. Both start false, so a side whose guards never pass
                    // cannot contribute to a rejection.
                    boolean orgFlag=false,DesFlag = false;
                    // The helper is only consulted when both rows have at least one high-band
                    // limit set. A row with all four source limits at the sentinel never sets
                    // orgFlag, and so never collides with another row.
                    if((srcMaxTempUpper.compareTo(temperature) != 0 || srcMaxTempLower.compareTo(temperature) != 0)
                            && (srcMaxTempUpperOther.compareTo(temperature) != 0 || srcMaxTempLowerOther.compareTo(temperature) != 0)){
                        orgFlag = srcMaxMinTempComPare(temperature, srcMaxTempUpper, srcMaxTempLower, srcMaxTempUpperOther, srcMaxTempLowerOther,
                                srcMinTempUpper, srcMinTempLower, srcMinTempUpperOther, srcMinTempLowerOther,iNum,jNum);
                    }
                    
                    if((srcMinTempUpper.compareTo(temperature) != 0 || srcMinTempLower.compareTo(temperature) != 0)
                            && (srcMinTempUpperOther.compareTo(temperature) != 0 || srcMinTempLowerOther.compareTo(temperature) != 0)){
                        // The helper is called with the same arguments as above. Because ||
                        // short-circuits, this second call runs only when the first was skipped or
                        // returned false. It lets a pair whose high bands are fully unset still be
                        // compared through the low-band guard.
                        orgFlag = orgFlag || srcMaxMinTempComPare(temperature, srcMaxTempUpper, srcMaxTempLower, srcMaxTempUpperOther, srcMaxTempLowerOther,
                                srcMinTempUpper, srcMinTempLower, srcMinTempUpperOther, srcMinTempLowerOther,iNum,jNum);
                    }
                    
                    // The destination side repeats the same two guards, using the destination
                    // helper and destination columns.
                    if((destMaxTempUpper.compareTo(temperature) != 0 || destMaxTempLower.compareTo(temperature) != 0)
                            && (destMaxTempUpperOther.compareTo(temperature) != 0 || destMaxTempLowerOther.compareTo(temperature) != 0)){
                        DesFlag = destMaxMinTempComPare(temperature, destMaxTempUpper, destMaxTempLower, destMaxTempUpperOther, destMaxTempLowerOther,
                                destMinTempUpper, destMinTempLower, destMinTempUpperOther, destMinTempLowerOther,iNum,jNum);
                    }
                    
                    if((destMinTempUpper.compareTo(temperature) != 0 || destMinTempLower.compareTo(temperature) != 0)
                            && (destMinTempUpperOther.compareTo(temperature) != 0 || destMinTempLowerOther.compareTo(temperature) != 0)){
                        DesFlag = DesFlag || destMaxMinTempComPare(temperature, destMaxTempUpper, destMaxTempLower, destMaxTempUpperOther, destMaxTempLowerOther,
                                destMinTempUpper, destMinTempLower, destMinTempUpperOther, destMinTempLowerOther,iNum,jNum);
                    }
                    // A pair is rejected here only when the source side and the destination side
                    // both collide. Overlap on one side alone passes. On two plain booleans, &
                    // gives the same result as &&.
                    if(orgFlag&DesFlag){
                        throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行目的地温度区间与第").append(jNum).append("行目的地温度区间重叠！").toString());
                    }
                }
            }
	    }
		// Returning 0 signals success. Callers learn of a failed check only through the exceptions
		// thrown above or inside the helpers.
		return 0;
	}
	
	/**
	 * Decides whether row i's high band and low band both collide with row j's. It returns true
	 * when both bands collide in any other combination. It throws instead of returning when
	 * both bands are open-ended in the same direction and both collide. The sentinel marks an
	 * unset end, which makes that side unbounded.
	 */
	private boolean srcMaxMinTempComPare(BigDecimal temperature,BigDecimal srcMaxTempUpper, BigDecimal srcMaxTempLower,
            BigDecimal srcMaxTempUpperOther, BigDecimal srcMaxTempLowerOther, BigDecimal srcMinTempUpper,
            BigDecimal srcMinTempLower, BigDecimal srcMinTempUpperOther, BigDecimal srcMinTempLowerOther,
            int iNum, int jNum) throws Exception{
        
        // The "Lower" flags record a collision where row i's band has only its lower limit set,
        // the "Upper" flags where it has only its upper limit set, and srcMaxTempFlag and
        // srcMinTempFlag record one where both limits are set. Only one of these three cases can
        // apply per band.
        boolean srcMaxTempLowerFlag = false,srcMinTempLowerFlag= false;
        boolean srcMaxTempUpperFlag = false,srcMinTempUpperFlag= false;
        boolean srcMaxTempFlag = false,srcMinTempFlag = false,srcFlag=false;
        
        // Row i's high band is [lower, unbounded). It collides with row j's band if row j's upper
        // limit lies above row i's lower limit. For example, row i lower 25 against row j upper 30
        // collides, while row j upper 25 does not, because the test is strict.
        if(srcMaxTempUpper.compareTo(temperature) == 0 && srcMaxTempLower.compareTo(temperature) != 0){
            if(srcMaxTempUpperOther.compareTo(temperature) != 0 && 
                    srcMaxTempLower.compareTo(srcMaxTempUpperOther)<0){
                srcMaxTempLowerFlag = true;
            }
            // When both rows' bands are unbounded upward, they always meet, whatever their lower
            // limits. If row j's band has no limits set at all, neither branch sets the flag.
            if(srcMaxTempUpperOther.compareTo(temperature) == 0 &&
                    srcMaxTempLowerOther.compareTo(temperature) != 0){
                srcMaxTempLowerFlag = true;
            }
        }
        if(srcMinTempUpper.compareTo(temperature) == 0 && srcMinTempLower.compareTo(temperature) != 0){
            if(srcMinTempUpperOther.compareTo(temperature) != 0 && 
                    srcMinTempLower.compareTo(srcMinTempUpperOther)<0){
                srcMinTempLowerFlag = true;
            }
            if(srcMinTempUpperOther.compareTo(temperature) == 0 &&
                    srcMinTempLowerOther.compareTo(temperature) != 0){
                srcMinTempLowerFlag = true;
            }
        }
        // Both bands open upward and both colliding throws the source overlap error here, instead
        // of returning true to doCmd. This skips the destination comparison for the pair.
        if(srcMaxTempLowerFlag && srcMinTempLowerFlag){
            throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行始发地温度区间与第").append(jNum).append("行始发地温度区间重叠！").toString());
        }
        
        // Mirror of the case above: row i's band is (unbounded, upper]. It collides when row j's
        // lower limit lies strictly below row i's upper limit, or when row j's band is also
        // unbounded downward.
        if(srcMaxTempUpper.compareTo(temperature) != 0 && srcMaxTempLower.compareTo(temperature) == 0){
            
            if(srcMaxTempLowerOther.compareTo(temperature) != 0 && 
                    srcMaxTempUpper.compareTo(srcMaxTempLowerOther)>0){
                srcMaxTempUpperFlag = true;
            }
            if(srcMaxTempUpperOther.compareTo(temperature) != 0 &&
                    srcMaxTempLowerOther.compareTo(temperature) == 0){
                srcMaxTempUpperFlag = true;
            }
        }
        if(srcMinTempUpper.compareTo(temperature) != 0 && srcMinTempLower.compareTo(temperature) == 0){
            if(srcMinTempLowerOther.compareTo(temperature) != 0 && 
                    srcMinTempUpper.compareTo(srcMinTempLowerOther)>0){
                srcMinTempUpperFlag = true;
            }
            if(srcMinTempUpperOther.compareTo(temperature) != 0 &&
                    srcMinTempLowerOther.compareTo(temperature) == 0){
                srcMinTempUpperFlag = true;
            }
        }
        // Both bands open downward and both colliding throws straight away, in the same way as the
        // upward case above.
        if(srcMaxTempUpperFlag && srcMinTempUpperFlag){
            throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行始发地温度区间与第").append(jNum).append("行始发地温度区间重叠！").toString());
        }
        
        // From here on, row i's band has both limits set. The tests below flag a collision only on
        // strict overlap or an exact match, so bands that merely touch pass. For example, 20..30
        // against 30..40 sets no flag.
        if(srcMaxTempUpper.compareTo(temperature) != 0 && srcMaxTempLower.compareTo(temperature) != 0){
            if(srcMaxTempUpperOther.compareTo(temperature) != 0 && srcMaxTempLowerOther.compareTo(temperature) != 0){
                // This and the next test catch an endpoint of row i lying strictly inside row j's
                // band. For example, row i 20..30 against row j 25..35 flags through the upper
                // limit 30.
                if(srcMaxTempUpper.compareTo(srcMaxTempUpperOther)<0 && 
                        srcMaxTempUpper.compareTo(srcMaxTempLowerOther)>0){
                    srcMaxTempFlag = true;
                }
                if(srcMaxTempLower.compareTo(srcMaxTempUpperOther)<0 &&
                        srcMaxTempLower.compareTo(srcMaxTempLowerOther)>0){
                    srcMaxTempFlag = true;
                }
            }
            // Row j's band is open upward from its lower limit, so it overlaps when row i's upper
            // limit is above that lower limit. For example, row i 20..30 against row j from 25
            // flags.
            if(srcMaxTempUpperOther.compareTo(temperature) == 0 &&
                    srcMaxTempLowerOther.compareTo(temperature) != 0 &&
                    srcMaxTempUpper.compareTo(srcMaxTempLowerOther)>0){
                srcMaxTempFlag = true;
            }
            // Row j's band is open downward to its upper limit, so it overlaps when row i's lower
            // limit is below that upper limit.
            if(srcMaxTempUpperOther.compareTo(temperature) != 0 &&
                    srcMaxTempLowerOther.compareTo(temperature) == 0 &&
                    srcMaxTempLower.compareTo(srcMaxTempUpperOther)<0){
                srcMaxTempFlag = true;
            }
            // Identical bands are flagged explicitly. With equal ends, each strict test elsewhere
            // in this block is false, so without this test two rows with the same band would pass.
            if(srcMaxTempUpperOther.compareTo(temperature) != 0 &&
                    srcMaxTempLowerOther.compareTo(temperature) != 0 &&
                    srcMaxTempLower.compareTo(srcMaxTempLowerOther) == 0 &&
                    srcMaxTempUpper.compareTo(srcMaxTempUpperOther) == 0){
                srcMaxTempFlag = true;
            }
            // General strict overlap of two closed bands: each band starts below the other's end.
            // It also covers row i fully containing row j, such as 10..40 against 20..30, which
            // the endpoint tests above miss.
            if(srcMaxTempUpperOther.compareTo(temperature) != 0 &&
                    srcMaxTempLowerOther.compareTo(temperature) != 0 &&
                    srcMaxTempLower.compareTo(srcMaxTempUpperOther)<0 &&
                    srcMaxTempUpper.compareTo(srcMaxTempLowerOther)>0){
                srcMaxTempFlag = true;
            }
        }
        
        // The low band repeats the same closed-band tests on the srcMin columns.
        if(srcMinTempUpper.compareTo(temperature) != 0 && srcMinTempLower.compareTo(temperature) != 0){
            if(srcMinTempUpperOther.compareTo(temperature) != 0 && srcMinTempLowerOther.compareTo(temperature) != 0){
                if(srcMinTempUpper.compareTo(srcMinTempUpperOther)<0 && 
                        srcMinTempUpper.compareTo(srcMinTempLowerOther)>0){
                    srcMinTempFlag = true;
                }
                if(srcMinTempLower.compareTo(srcMinTempUpperOther)<0 &&
                        srcMinTempLower.compareTo(srcMinTempLowerOther)>0){
                    srcMinTempFlag = true;
                }
            }
            if(srcMinTempUpperOther.compareTo(temperature) == 0 &&
                    srcMinTempLowerOther.compareTo(temperature) != 0 &&
                    srcMinTempUpper.compareTo(srcMinTempLowerOther)>0){
                srcMinTempFlag = true;
            }
            if(srcMinTempUpperOther.compareTo(temperature) != 0 &&
                    srcMinTempLowerOther.compareTo(temperature) == 0 &&
                    srcMinTempLower.compareTo(srcMinTempUpperOther)<0){
                srcMinTempFlag = true;
            }
            if(srcMinTempUpperOther.compareTo(temperature) != 0 &&
                    srcMinTempLowerOther.compareTo(temperature) != 0 &&
                    srcMinTempLower.compareTo(srcMinTempLowerOther) == 0 &&
                    srcMinTempUpper.compareTo(srcMinTempUpperOther) == 0){
                srcMinTempFlag = true;
            }
            if(srcMinTempUpperOther.compareTo(temperature) != 0 &&
                    srcMinTempLowerOther.compareTo(temperature) != 0 &&
                    srcMinTempLower.compareTo(srcMinTempUpperOther)<0 &&
                    srcMinTempUpper.compareTo(srcMinTempLowerOther)>0){
                srcMinTempFlag = true;
            }
        }
        // Any kind of high-band collision combined with any kind of low-band collision counts as a
        // source collision. For example, a high band flagged as open upward and a low band flagged
        // as closed still returns true, and does not throw.
        if((srcMaxTempFlag||srcMaxTempLowerFlag||srcMaxTempUpperFlag)&&(srcMinTempFlag||srcMinTempLowerFlag||srcMinTempUpperFlag)){
            srcFlag = true;
        }       
	    // Returns false when either band produced no flag, which includes the case where row j's
	    // matching band is entirely unset.
	    return srcFlag;
	}
	
	/**
	 * Applies the same case analysis as srcMaxMinTempComPare to the destination high and low
	 * bands. It throws the destination overlap message when both bands are open in the same
	 * direction and both collide. Otherwise it returns true only when both bands collide in some
	 * way. Its result becomes DesFlag in doCmd.
	 */
	private boolean destMaxMinTempComPare(BigDecimal temperature,BigDecimal destMaxTempUpper, BigDecimal destMaxTempLower,
            BigDecimal destMaxTempUpperOther, BigDecimal destMaxTempLowerOther, BigDecimal destMinTempUpper,
            BigDecimal destMinTempLower, BigDecimal destMinTempUpperOther, BigDecimal destMinTempLowerOther,
            int iNum, int jNum) throws Exception{
        
	    boolean destMaxTempLowerFlag = false,destMinTempLowerFlag= false;
        boolean destMaxTempUpperFlag = false,destMinTempUpperFlag= false;
        boolean destMaxTempFlag = false,destMinTempFlag = false,destFlag=false;
        // Row i's destination high band is open upward. It collides with row j's band when row j's
        // upper limit is above row i's lower limit, or when row j's band is open upward too.
        if(destMaxTempUpper.compareTo(temperature) == 0 && destMaxTempLower.compareTo(temperature) != 0){
            if(destMaxTempUpperOther.compareTo(temperature) != 0 && 
                    destMaxTempLower.compareTo(destMaxTempUpperOther)<0){
                destMaxTempLowerFlag = true;
            }
            if(destMaxTempUpperOther.compareTo(temperature) == 0 &&
                    destMaxTempLowerOther.compareTo(temperature) != 0){
                destMaxTempLowerFlag = true;
            }
        }
        if(destMinTempUpper.compareTo(temperature) == 0 && destMinTempLower.compareTo(temperature) != 0){
            if(destMinTempUpperOther.compareTo(temperature) != 0 && 
                    destMinTempLower.compareTo(destMinTempUpperOther)<0){
                destMinTempLowerFlag = true;
            }
            if(destMinTempUpperOther.compareTo(temperature) == 0 &&
                    destMinTempLowerOther.compareTo(temperature) != 0){
                destMinTempLowerFlag = true;
            }
        }
        // Both destination bands open upward and colliding ends the check here, before doCmd
        // combines the source and destination results.
        if(destMaxTempLowerFlag && destMinTempLowerFlag){
            throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行目的地温度区间与第").append(jNum).append("行目的地温度区间重叠！").toString());
        }
        
        // Row i's destination high band is open downward. It collides when row j's lower limit is
        // below row i's upper limit, or when row j's band is open downward too.
        if(destMaxTempUpper.compareTo(temperature) != 0 && destMaxTempLower.compareTo(temperature) == 0){
            
            if(destMaxTempLowerOther.compareTo(temperature) != 0 && 
                    destMaxTempUpper.compareTo(destMaxTempLowerOther)>0){
                destMaxTempUpperFlag = true;
            }
            if(destMaxTempUpperOther.compareTo(temperature) != 0 &&
                    destMaxTempLowerOther.compareTo(temperature) == 0){
                destMaxTempUpperFlag = true;
            }
        }
        if(destMinTempUpper.compareTo(temperature) != 0 && destMinTempLower.compareTo(temperature) == 0){
            if(destMinTempLowerOther.compareTo(temperature) != 0 && 
                    destMinTempUpper.compareTo(destMinTempLowerOther)>0){
                destMinTempUpperFlag = true;
            }
            if(destMinTempUpperOther.compareTo(temperature) != 0 &&
                    destMinTempLowerOther.compareTo(temperature) == 0){
                destMinTempUpperFlag = true;
            }
        }
        // Both destination bands open downward and colliding throws, in the same way as the upward
        // case above.
        if(destMaxTempUpperFlag && destMinTempUpperFlag){
            throw new CustomUserException(1, new StringBuilder("第").append(iNum).append("行目的地温度区间与第").append(jNum).append("行目的地温度区间重叠！").toString());
        }
        
        // Closed destination high band: flags on strict overlap, containment or an exact match of
        // both limits. Touching ends such as 0..5 against 5..10 set no flag.
        if(destMaxTempUpper.compareTo(temperature) != 0 && destMaxTempLower.compareTo(temperature) != 0){
            if(destMaxTempUpperOther.compareTo(temperature) != 0 && destMaxTempLowerOther.compareTo(temperature) != 0){
                if(destMaxTempUpper.compareTo(destMaxTempUpperOther)<0 && 
                        destMaxTempUpper.compareTo(destMaxTempLowerOther)>0){
                    destMaxTempFlag = true;
                }
                if(destMaxTempLower.compareTo(destMaxTempUpperOther)<0 &&
                        destMaxTempLower.compareTo(destMaxTempLowerOther)>0){
                    destMaxTempFlag = true;
                }
            }
            if(destMaxTempUpperOther.compareTo(temperature) == 0 &&
                    destMaxTempLowerOther.compareTo(temperature) != 0 &&
                    destMaxTempUpper.compareTo(destMaxTempLowerOther)>0){
                destMaxTempFlag = true;
            }
            if(destMaxTempUpperOther.compareTo(temperature) != 0 &&
                    destMaxTempLowerOther.compareTo(temperature) == 0 &&
                    destMaxTempLower.compareTo(destMaxTempUpperOther)<0){
                destMaxTempFlag = true;
            }
            if(destMaxTempUpperOther.compareTo(temperature) != 0 &&
                    destMaxTempLowerOther.compareTo(temperature) != 0 &&
                    destMaxTempLower.compareTo(destMaxTempLowerOther) == 0 &&
                    destMaxTempUpper.compareTo(destMaxTempUpperOther) == 0){
                destMaxTempFlag = true;
            }
            if(destMaxTempUpperOther.compareTo(temperature) != 0 &&
                    destMaxTempLowerOther.compareTo(temperature) != 0 &&
                    destMaxTempLower.compareTo(destMaxTempUpperOther)<0 &&
                    destMaxTempUpper.compareTo(destMaxTempLowerOther)>0){
                destMaxTempFlag = true;
            }
        }
        
        // Closed destination low band, with the same strict-overlap and exact-match rules as the
        // high band above.
        if(destMinTempUpper.compareTo(temperature) != 0 && destMinTempLower.compareTo(temperature) != 0){
            if(destMinTempUpperOther.compareTo(temperature) != 0 && destMinTempLowerOther.compareTo(temperature) != 0){
                if(destMinTempUpper.compareTo(destMinTempUpperOther)<0 && 
                        destMinTempUpper.compareTo(destMinTempLowerOther)>0){
                    destMinTempFlag = true;
                }
                if(destMinTempLower.compareTo(destMinTempUpperOther)<0 &&
                        destMinTempLower.compareTo(destMinTempLowerOther)>0){
                    destMinTempFlag = true;
                }
            }
            if(destMinTempUpperOther.compareTo(temperature) == 0 &&
                    destMinTempLowerOther.compareTo(temperature) != 0 &&
                    destMinTempUpper.compareTo(destMinTempLowerOther)>0){
                destMinTempFlag = true;
            }
            if(destMinTempUpperOther.compareTo(temperature) != 0 &&
                    destMinTempLowerOther.compareTo(temperature) == 0 &&
                    destMinTempLower.compareTo(destMinTempUpperOther)<0){
                destMinTempFlag = true;
            }
            if(destMinTempUpperOther.compareTo(temperature) != 0 &&
                    destMinTempLowerOther.compareTo(temperature) != 0 &&
                    destMinTempLower.compareTo(destMinTempLowerOther) == 0 &&
                    destMinTempUpper.compareTo(destMinTempUpperOther) == 0){
                destMinTempFlag = true;
            }
            if(destMinTempUpperOther.compareTo(temperature) != 0 &&
                    destMinTempLowerOther.compareTo(temperature) != 0 &&
                    destMinTempLower.compareTo(destMinTempUpperOther)<0 &&
                    destMinTempUpper.compareTo(destMinTempLowerOther)>0){
                destMinTempFlag = true;
            }
        }
        // Needs a collision of some kind in both the high band and the low band. Overlap in only
        // one band leaves destFlag false, and the pair passes on the destination side.
        if((destMaxTempFlag||destMaxTempLowerFlag||destMaxTempUpperFlag)&&(destMinTempFlag||destMinTempLowerFlag||destMinTempUpperFlag)){
            destFlag = true;
        }       
		// destFlag is only one half of the rejection test in doCmd; the pair is refused only if
		// the source helper also reported a collision.
		return destFlag;
	}
	
}
